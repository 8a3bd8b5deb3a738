/*
 * Robolectric tests of the background refresh. A connectivity broadcast re-arms a repeating alarm
 * from the interval stored in preferences, the alarm's saved intent starts DownloadService, and
 * the service fetches from the StoryServer that StandIn runs, stores events and attachments, posts
 * a notification and stops itself. The helpers repeat the platform's steps in order: store the
 * interval and broadcast, take the intent from the next scheduled alarm, start the service, wait
 * until it stops itself, then destroy it.
 */
package com.melnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.melnenor.activities.GetEventList;
import com.melnenor.service.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the alarm service; reading it after connectivityChange shows what the app's
	 * receiver scheduled.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	@Rule
	public StandIn standIn = new StandIn();

	/** The interval stored, then a connectivity change as Android sends it. */
	private void connectivityChange(int interval) {
		// commit() writes synchronously, so the receiver that the broadcast triggers already reads
		// the new value.
		context.getSharedPreferences("EventOrganizerPref", 0).edit().putInt("Refresh_Interval_Duration", interval).commit();
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Robolectric delivers broadcasts through the main looper, so idling the looper is what
		// actually runs the receiver before this helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts DownloadService as the refresh alarm does. */
	private ServiceController<DownloadService> startFromAlarm() {
		// peekNextScheduledAlarm has nothing to return until a nonzero interval has been stored,
		// so callers must call connectivityChange with such an interval first.
		Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		// startCommand(0, 1) passes no flags and start id 1, as for a first start.
		return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	/** Waits for the service to stop itself, then destroys it as Android does; its thread must end. */
	private static void stopped(ServiceController<DownloadService> service) throws Exception {
		// The service stops itself when its own work ends, so the main looper keeps turning until
		// that happens; destroy() then mirrors the system tearing it down.
		StandIn.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// The service's worker thread is found by name and must end within ten seconds of destroy,
		// so no work outlives the service.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ServiceStartArguments")) {
				thread.join(10000);
				assertFalse(thread.isAlive());
			}
		}
	}

	private void fireAlarm() throws Exception {
		stopped(startFromAlarm());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}


	@Test
	public void connectivityChangeReArmsTheAlarmFromTheStoredInterval() {
		// An interval of 0 must leave no alarm at all; 3600 seconds must become a repeating alarm
		// of 3,600,000 ms aimed at DownloadService.
		connectivityChange(0);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		connectivityChange(3600);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(3600 * 1000L, alarm.getIntervalMs());
		assertEquals(DownloadService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alarmStartsDownloadServiceWhichStoresNewEventsAndNotifiesBeforeItStops() throws Exception {
		standIn.start(StandIn.SAMPLE_DATA);
		connectivityChange(1800);
		List<Runnable> downloads = new CopyOnWriteArrayList<Runnable>();
		// AsyncTask work is queued instead of run, so the test can hold the download back and
		// check that the service waits for it.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		ServiceController<DownloadService> service = startFromAlarm();
		StandIn.idleUntil(() -> !downloads.isEmpty());
		// The pause gives the service time to stop itself if it were going to, which makes the
		// next assertion meaningful.
		Thread.sleep(200);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		// Running the queued task by hand completes the download on the test thread; only after
		// that may the service stop.
		downloads.get(0).run();
		stopped(service);

		// The sample data gives three events and three attachments in all, and they must produce
		// exactly one notification that cancels itself on tap and opens GetEventList.
		assertEquals(3, StandIn.count("Event_Detail", null));
		assertEquals(3, StandIn.count("Attachments_Detail", null));
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(GetEventList.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void syncDoesNothingWhileTheListUpdatesOrOfflineAndNotifiesNothingForNoEvent() throws Exception {
		// A private copy, because the last step empties its events.txt.
		File data = StandIn.copySampleData(folder.newFolder());
		standIn.start(data);
		connectivityChange(1800);

		// While the list screen reports that it is updating, a sync must store nothing; the flag
		// is cleared right after so the later steps can sync.
		GetEventList.isActivityUpdating = true;
		fireAlarm();
		assertEquals(0, StandIn.count("Event_Detail", null));
		GetEventList.isActivityUpdating = false;

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network nothing may be stored either; the saved network info is restored
		// afterwards.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		fireAlarm();
		assertEquals(0, StandIn.count("Event_Detail", null));
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// An empty events file means there are no events, so nothing is stored and no notification
		// is posted.
		Files.write(new File(data, "STORIES/events.txt").toPath(), new byte[0]);
		fireAlarm();
		assertEquals(0, StandIn.count("Event_Detail", null));
		assertTrue(notifications().isEmpty());
	}
}
