/*
 * Robolectric tests of GetEventList, the event list screen. When online it syncs with the
 * StoryServer on start, storing events and attachments through DBAdapter, and in every case tested
 * it lists rows from the database. Its menu refreshes, searches, sorts, sets the refresh interval
 * and exits. Each test seeds the database directly when it needs an earlier state, starts the
 * server, builds the activity, then waits on the static isActivityUpdating flag. It reads the list
 * through StandIn.rows as name, description and read state.
 */
package com.melnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import com.melnenor.activities.EventDetail;
import com.melnenor.activities.GetAllEventList;
import com.melnenor.activities.GetEventList;
import com.melnenor.activities.R;
import com.melnenor.db.DBAdapter;
import com.melnenor.db.DBSchema;
import com.melnenor.service.DownloadService;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GetEventListTest {
	/**
	 * The name and description each sample event shows; tests append the read state.
	 */
	private static final String LION = "The Lion and the Mouse | A little mouse repays a lion's kindness.";
	private static final String MONKEY = "The Monkey and the Crocodile | A quick-witted monkey escapes a crocodile.";
	private static final String TORTOISE = "The Tortoise and the Geese | A tortoise who could not keep quiet.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * setup() can return while the sync still runs, and rows read before the flag clears would
	 * show the old list.
	 */
	private GetEventList start(File data) throws Exception {
		standIn.start(data);
		GetEventList activity = Robolectric.buildActivity(GetEventList.class).setup().get();
		StandIn.idleUntil(() -> !GetEventList.isActivityUpdating);
		return activity;
	}

	private static String[] rows(GetEventList activity) {
		return StandIn.rows((ListView) activity.findViewById(R.id.eventList));
	}

	/**
	 * lastUpdated, in MM/dd/yyyy HH:mm:ss, is what the sync compares fetched events against;
	 * isRead 1 or 0 decides whether the row reads as read or unread.
	 */
	private void storeEvent(String id, String name, String lastUpdated, int isRead) {
		ContentValues event = new ContentValues();
		event.put("EventId", id);
		event.put("EventName", name);
		event.put("EventDescription", "stored");
		event.put("LastUpdatedTime", lastUpdated);
		event.put("HasAttachment", "false");
		event.put("isRead", isRead);
		DBAdapter db = new DBAdapter(context);
		db.insertValuesIntoEvents(db.getDatabaseinstance(true), event);
	}


	/**
	 * Only the active network is removed, so the app's own connectivity check is what has to
	 * refuse the fetch.
	 */
	private static void offline() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void startOnlineFetchesEventsNewerThanStoredAndListsRowsFromDatabase() throws Exception {
		storeEvent("2", "The Monkey and the Crocodile", "03/02/2012 09:00:00", 1);
		GetEventList activity = start(StandIn.SAMPLE_DATA);

		// Only event 3 is newer than the stored LastUpdatedTime; the stored event 2 is read.
		assertArrayEquals(new String[] { TORTOISE + " | unread", "The Monkey and the Crocodile | stored | read" },
				rows(activity));
		// Event 3's two attachments are the only ones stored, because events 1 and 2 were not
		// fetched.
		assertEquals(2, StandIn.count("Attachments_Detail", "Event_ID = '3'"));
		assertEquals(2, StandIn.count("Attachments_Detail", null));
		ListView list = (ListView) activity.findViewById(R.id.eventList);
		assertEquals(R.drawable.border_color3, borderOf(list, 0));
		assertEquals(R.drawable.border_color1, borderOf(list, 1));
	}

	/**
	 * Builds a fresh row view and reads back the resource id of its border drawable; the test
	 * above expects border_color3 on the fetched row and border_color1 on the stored one.
	 */
	private static int borderOf(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return shadowOf(row.findViewById(R.id.border).getBackground()).getCreatedFromResId();
	}

	@Test
	public void startAfterDatabaseUpgradeStoresAndListsEvents() throws Exception {
		// Creates a version 1 database holding only the events table, so the app meets an older
		// schema. All three events and their three attachments must still be stored and listed.
		File path = context.getDatabasePath("EventDetail.db");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL(DBSchema.EventDB.CREATE_EVENT_DETAIL_TABLE);
		old.setVersion(1);
		old.close();
		assertArrayEquals(new String[] { TORTOISE + " | unread", MONKEY + " | unread", LION + " | unread" },
				rows(start(StandIn.SAMPLE_DATA)));
		assertEquals(3, StandIn.count("Attachments_Detail", null));
	}

	@Test
	public void startOfflineShowsDialogAndStoredRows() throws Exception {
		// A stored unread row proves that the offline path still lists the database.
		storeEvent("7", "Stored story", "03/02/2012 09:00:00", 0);
		offline();
		GetEventList activity = start(StandIn.SAMPLE_DATA);

		assertEquals("No Internet Connection", latestDialogTitle());
		assertArrayEquals(new String[] { "Stored story | stored | unread" }, rows(activity));
	}

	@Test
	public void failingServiceShowsSlowConnectivityAndStoredRows() throws Exception {
		storeEvent("7", "Stored story", "03/02/2012 09:00:00", 0);
		GetEventList activity = start(folder.newFolder()); // no events.txt: the service faults

		// A service fault shows Slow Connectivity, a different title from the offline one, and the
		// stored rows remain.
		assertEquals("Slow Connectivity", latestDialogTitle());
		assertArrayEquals(new String[] { "Stored story | stored | unread" }, rows(activity));
	}

	@Test
	public void refreshFetchesOnlyNewerEvents() throws Exception {
		// A copy, because new lines are appended to its events.txt.
		File data = StandIn.copySampleData(folder.newFolder());
		GetEventList activity = start(data);
		try (FileWriter events = new FileWriter(new File(data, "STORIES/events.txt"), true)) {
			// Event 4's date is later than the stored ones, so refresh stores it and it leads the
			// list; event 5's date is older than what is stored, so it is skipped.
			events.write("4|The Jackal and the Drum|A drum scares a jackal.|04/01/2012 09:00:00|04/02/2012 09:00:00|04/01/2012 09:00:00|\n");
			events.write("5|Too old|Not newer than what is stored.|01/01/2012 09:00:00|01/02/2012 09:00:00|01/01/2012 09:00:00|\n");
		}
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		StandIn.idleUntil(() -> !GetEventList.isActivityUpdating);

		assertArrayEquals(new String[] { "The Jackal and the Drum | A drum scares a jackal. | unread",
				TORTOISE + " | unread", MONKEY + " | unread", LION + " | unread" }, rows(activity));

		offline();
		// Offline, refresh shows the alert at once, so no idling is needed before the check.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		assertEquals("No Internet Connection", latestDialogTitle());
	}

	@Test
	public void searchFiltersByNameOrDescriptionAndBackHidesTheBox() throws Exception {
		GetEventList activity = start(StandIn.SAMPLE_DATA);
		EditText search = (EditText) activity.findViewById(R.id.edt_eventSearch);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		assertEquals(View.VISIBLE, search.getVisibility());

		// Matching ignores case and covers descriptions: KINDNESS finds the lion through
		// "kindness" in its description.
		search.setText("KINDNESS");
		assertArrayEquals(new String[] { LION + " | unread" }, rows(activity));
		search.setText("crocodile");
		assertArrayEquals(new String[] { MONKEY + " | unread" }, rows(activity));

		// The first back press only hides the search box; the second finishes the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, search.getVisibility());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void afterSearchTapOpensTheShownEventAndReturnOrSortListsAllAgain() throws Exception {
		standIn.start(StandIn.SAMPLE_DATA);
		ActivityController<GetEventList> controller = Robolectric.buildActivity(GetEventList.class).setup();
		StandIn.idleUntil(() -> !GetEventList.isActivityUpdating);
		GetEventList activity = controller.get();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		((EditText) activity.findViewById(R.id.edt_eventSearch)).setText("crocodile");
		ListView list = (ListView) activity.findViewById(R.id.eventList);
		// Position 0 is the first row of the filtered list, so the tap must open the monkey, not
		// the first event of the full list.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		HashMap<?, ?> event = (HashMap<?, ?>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("eventdetail");
		assertEquals("The Monkey and the Crocodile", event.get("EventName"));
		assertEquals(1, StandIn.count("Event_Detail", "EventId = '2' and isRead = 1"));
		// Pausing and resuming rebuilds the list without the filter, and the tapped event now
		// shows as read.
		controller.pause().resume();
		assertArrayEquals(new String[] { TORTOISE + " | unread", MONKEY + " | read", LION + " | unread" }, rows(activity));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		((EditText) activity.findViewById(R.id.edt_eventSearch)).setText("lion");
		// Sorting while a search term is typed lists every event again, in name order.
		sort(activity, R.id.menu_sort_by_name, 0);
		assertArrayEquals(new String[] { LION + " | unread", MONKEY + " | read", TORTOISE + " | unread" }, rows(activity));
	}

	@Test
	public void sortByNameAndByDateInBothOrders() throws Exception {
		GetEventList activity = start(StandIn.SAMPLE_DATA);
		// Order 0 and order 1 are the dialog's first and second items: by name they give A to Z
		// and the reverse, and by date they give opposite orders, as asserted.
		sort(activity, R.id.menu_sort_by_name, 0);
		assertArrayEquals(new String[] { LION + " | unread", MONKEY + " | unread", TORTOISE + " | unread" }, rows(activity));
		sort(activity, R.id.menu_sort_by_name, 1);
		assertArrayEquals(new String[] { TORTOISE + " | unread", MONKEY + " | unread", LION + " | unread" }, rows(activity));
		sort(activity, R.id.menu_sort_by_date, 0);
		assertArrayEquals(new String[] { MONKEY + " | unread", TORTOISE + " | unread", LION + " | unread" }, rows(activity));
		sort(activity, R.id.menu_sort_by_date, 1);
		assertArrayEquals(new String[] { LION + " | unread", TORTOISE + " | unread", MONKEY + " | unread" }, rows(activity));
	}

	/**
	 * Opens the chosen sort dialog and clicks the item at position order.
	 */
	private static void sort(GetEventList activity, int menuItem, int order) {
		activity.onOptionsItemSelected(new RoboMenuItem(menuItem));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(order);
	}

	@Test
	public void refreshIntervalStoresSecondsAndSchedulesDownloadService() throws Exception {
		GetEventList activity = start(StandIn.SAMPLE_DATA);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Dialog positions map to seconds: 0 is 30 minutes, 1 to 4 are 3, 6, 12 and 24 hours, and
		// 5 stores 0. Starting with 5 checks the empty case, and ending with 5 checks that it
		// clears the 24-hour alarm.
		int[] choices = { 5, 0, 1, 2, 3, 4, 5 };
		int[] seconds = { 0, 1800, 3 * 3600, 6 * 3600, 12 * 3600, 24 * 3600, 0 };
		for (int i = 0; i < choices.length; i++) {
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_interval));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choices[i]);
			// A default of -1 makes a missing preference fail the check instead of passing as 0.
			assertEquals(seconds[i], context.getSharedPreferences("EventOrganizerPref", 0).getInt("Refresh_Interval_Duration", -1));
			if (seconds[i] == 0) {
				assertTrue(alarms.getScheduledAlarms().isEmpty());
			} else {
				ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
				// The alarm repeats at the chosen interval in milliseconds; for example, 1800 s
				// becomes 1,800,000 ms.
				assertEquals(seconds[i] * 1000L, alarm.getIntervalMs());
				assertEquals(DownloadService.class.getName(),
						shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			}
		}
	}

	@Test
	public void exitFinishes() throws Exception {
		GetEventList activity = start(StandIn.SAMPLE_DATA);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingRowMarksItReadAndOpensEventDetail() throws Exception {
		GetEventList activity = start(StandIn.SAMPLE_DATA);
		ListView list = (ListView) activity.findViewById(R.id.eventList);
		// The first row in the default order is the tortoise; the click must mark it read both in
		// the database and in the rebuilt row.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventDetail.class.getName(), opened.getComponent().getClassName());
		HashMap<?, ?> event = (HashMap<?, ?>) opened.getSerializableExtra("eventdetail");
		assertEquals("The Tortoise and the Geese", event.get("EventName"));
		assertEquals(1, StandIn.count("Event_Detail", "EventId = '3' and isRead = 1"));
		assertEquals(TORTOISE + " | read", rows(activity)[0]);
	}

	@Test
	public void showAllEventsButtonOpensGetAllEventList() throws Exception {
		GetEventList activity = start(StandIn.SAMPLE_DATA);
		activity.findViewById(R.id.btnShowAllEvents).performClick();
		assertEquals(GetAllEventList.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
