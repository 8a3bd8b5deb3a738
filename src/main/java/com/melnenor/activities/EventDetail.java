/*
 * Shows one event's name and description, taken from the HashMap passed under the "eventdetail"
 * extra. When its HasAttachment value is "true", it also shows a button that opens ShowAttachments
 * for that event. onCreate sets the layout and reads the extra. It then finds the views, fills
 * them and wires the button, in that order, because each step uses the fields the step before it
 * set.
 */
package com.melnenor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.TqOdMH.eDuBUU145920.Airpush;

import java.util.HashMap;

public class EventDetail extends Activity {

	/**
	 * Starts as an empty map, which prepareViews reads as "no event". If the cast of the extra
	 * throws, this map stays and the views are left as the layout defines them.
	 */
	private HashMap<String, String> event = new HashMap<String, String>();
	private TextView header;
	private TextView tvEventDesc;
	private Button btnShowAttachments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Airpush airpush = new Airpush(getApplicationContext());
		airpush.startSmartWallAd(); 
		setContentView(R.layout.eventdetail);
		try {
			event = (HashMap<String, String>) getIntent().getSerializableExtra(
					"eventdetail");
		} catch (Exception e) {
		}
		initComponents();
		prepareViews();
		setOnClickListeners();
	}

	private void initComponents() {
		header = (TextView) findViewById(R.id.header);
		tvEventDesc = (TextView) findViewById(R.id.tvEventDesc);
		btnShowAttachments = (Button) findViewById(R.id.btnShowAttachments);
	}

	private void prepareViews() {
		if (!event.isEmpty()) {
			header.setText(event.get("EventName"));
			tvEventDesc.setText(event.get("EventDescription"));
			// The comparison ignores case, so "True" also shows the button. Any other value leaves
			// the button at its layout visibility.
			if (event.get("HasAttachment").equalsIgnoreCase("true")) {
				btnShowAttachments.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setOnClickListeners() {
		btnShowAttachments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(EventDetail.this, ShowAttachments.class);
				// ShowAttachments receives only the id and the name as strings, not the whole
				// event map.
				in.putExtra("EventId", event.get("EventId"));
				in.putExtra("EventName", event.get("EventName"));
				startActivity(in);

			}
		});
	}

}
