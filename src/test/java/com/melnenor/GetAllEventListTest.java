/*
 * Checks that opening GetAllEventList, with storage mounted and the StoryServer running, hides the
 * show-all button. It also checks that the screen later leaves a text file on external storage
 * naming all three sample events.
 */
package com.melnenor;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.View;

import com.melnenor.activities.GetAllEventList;
import com.melnenor.activities.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetAllEventListTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void openingStoresEveryEventInTheFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		standIn.start(StandIn.SAMPLE_DATA);
		GetAllEventList activity = Robolectric.buildActivity(GetAllEventList.class).setup().get();
		// INVISIBLE, not GONE: the button keeps its space on this screen.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnShowAllEvents).getVisibility());

		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Panchtantra.txt ");
		// The file appears after a background fetch, so the read is retried; a missing or partial
		// file counts as not done yet until the ten-second limit.
		StandIn.idleUntil(() -> {
			try {
				String text = new String(Files.readAllBytes(file.toPath()));
				return text.contains("The Lion and the Mouse") && text.contains("The Monkey and the Crocodile")
						&& text.contains("The Tortoise and the Geese");
			} catch (Exception e) {
				return false;
			}
		});
	}
}
