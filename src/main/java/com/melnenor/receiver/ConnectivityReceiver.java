/*
 * On each broadcast it receives, schedules DownloadService to run now and then again every
 * Refresh_Interval_Duration seconds, a value read from the EventOrganizerPref preferences.
 */
package com.melnenor.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melnenor.service.DownloadService;

import java.util.Calendar;

public class ConnectivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = context.getSharedPreferences( "EventOrganizerPref", Context.MODE_PRIVATE);
		int interval = preferences.getInt( "Refresh_Interval_Duration", 0 );
		Calendar cal = Calendar.getInstance();
		Intent downloadIntent = new Intent(context,DownloadService.class);
		PendingIntent pintent = PendingIntent.getService(context, 0, downloadIntent, 0);

		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// setRepeating takes milliseconds, so a stored 300 becomes 300000. The default 0, or any
		// negative value, schedules nothing. The PendingIntent is identical on every call, so a
		// new alarm replaces the earlier one.
		if( interval > 0 ) 
			alarm.setRepeating( AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval * 1000, pintent ); 
	}
}
