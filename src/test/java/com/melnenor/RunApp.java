/*
 * Makes no assertions: it fails only if startup throws or the updating flag stays set past the ten
 * seconds of StandIn.idleUntil, and otherwise it prints whatever the list holds.
 */
package com.melnenor;

import android.widget.ListView;
import android.widget.TextView;

import com.melnenor.activities.GetEventList;
import com.melnenor.activities.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: the story service stand-in with the sample data (or the folder that -Ddata
 * names), then the launcher activity under Robolectric; prints what the list screen shows.
 * Run it with: mvn -q test -Dtest=RunApp [-Ddata=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void run() throws Exception {
		// Without -Ddata, the property falls back to the sample folder's path.
		standIn.start(new File(System.getProperty("data", StandIn.SAMPLE_DATA.getPath())));
		GetEventList activity = Robolectric.buildActivity(GetEventList.class).setup().get();
		StandIn.idleUntil(() -> !GetEventList.isActivityUpdating);
		System.out.println(((TextView) activity.findViewById(R.id.header)).getText());
		for (String row : StandIn.rows((ListView) activity.findViewById(R.id.eventList))) {
			System.out.println(row);
		}
	}
}
