/*
 * Robolectric tests of the event detail screen and its attachment list. EventDetail shows the
 * event map passed in its intent and opens ShowAttachments for that event. ShowAttachments lists
 * that event's Attachments_Detail rows; a tap downloads the attachment from the StoryServer,
 * records File_Path, and later taps open it with an ACTION_VIEW intent. The helpers write
 * attachment rows straight through DBAdapter and read File_Path back, so each test checks the
 * database as well as the screen.
 */
package com.melnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnenor.activities.EventDetail;
import com.melnenor.activities.R;
import com.melnenor.activities.ShowAttachments;
import com.melnenor.db.DBAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * The event travels as a serializable HashMap under the "eventdetail" extra, and setup() takes
	 * the activity through create, start and resume.
	 */
	private EventDetail detail(String hasAttachment) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("EventId", "3");
		event.put("EventName", "The Tortoise and the Geese");
		event.put("EventDescription", "A tortoise who could not keep quiet.");
		// The value is text because the map holds strings; the tests pair "TRUE" with a visible
		// button and "false" with a gone one.
		event.put("HasAttachment", hasAttachment);
		Intent intent = new Intent(context, EventDetail.class).putExtra("eventdetail", event);
		return Robolectric.buildActivity(EventDetail.class, intent).setup().get();
	}

	@Test
	public void detailShowsEventAndAttachmentsButtonOpensShowAttachments() {
		EventDetail activity = detail("TRUE");
		assertEquals("The Tortoise and the Geese", ((TextView) activity.findViewById(R.id.header)).getText().toString());
		assertEquals("A tortoise who could not keep quiet.", ((TextView) activity.findViewById(R.id.tvEventDesc)).getText().toString());
		View button = activity.findViewById(R.id.btnShowAttachments);
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowAttachments.class.getName(), opened.getComponent().getClassName());
		assertEquals("3", opened.getStringExtra("EventId"));
		assertEquals("The Tortoise and the Geese", opened.getStringExtra("EventName"));

		// GONE, not INVISIBLE: the button takes no space when there are no attachments.
		assertEquals(View.GONE, detail("false").findViewById(R.id.btnShowAttachments).getVisibility());
	}

	/**
	 * Writes the row directly, with no download. File_Path is left unset, so filePath returns null
	 * until a download records a path.
	 */
	private void storeAttachment(String eventId, String id, String name, String type) {
		ContentValues attachment = new ContentValues();
		attachment.put("Event_ID", eventId);
		attachment.put("Attachment_ID", id);
		attachment.put("Attachment_Name", name);
		attachment.put("Attchment_Type", type);
		attachment.put("IsActive", "true");
		// getDatabaseinstance(true) is used for writes here, and false for the reads in filePath
		// and StandIn.count.
		DBAdapter db = new DBAdapter(context);
		db.insertValuesIntoAttachment(db.getDatabaseinstance(true), attachment);
	}

	private ShowAttachments attachments(String eventId) {
		Intent intent = new Intent(context, ShowAttachments.class).putExtra("EventId", eventId).putExtra("EventName", "story");
		return Robolectric.buildActivity(ShowAttachments.class, intent).setup().get();
	}

	private static void tap(ShowAttachments activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.lvattachment);
		// performItemClick needs a row view; building one from the adapter lets the click reach
		// the list's item listener without a laid-out screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * The row must exist, because the result of moveToFirst is not checked; the path is null while
	 * the attachment has not been downloaded.
	 */
	private String filePath(String attachmentId) {
		Cursor cursor = new DBAdapter(context).getDatabaseinstance(false).query("Attachments_Detail", null,
				"Attachment_ID = ?", new String[] { attachmentId }, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(cursor.getColumnIndex("File_Path"));
		cursor.close();
		return path;
	}

	@Test
	public void listsOnlyThatEventsAttachments() {
		storeAttachment("3", "31", "tortoise", ".txt");
		// A row for event 1 is placed between event 3's rows to prove that the list filters by
		// Event_ID, while event 3's rows keep their insertion order.
		storeAttachment("1", "11", "lion", ".txt");
		storeAttachment("3", "32", "geese", ".txt");
		ListAdapter adapter = ((ListView) attachments("3").findViewById(R.id.lvattachment)).getAdapter();
		assertArrayEquals(new Object[] { "tortoise", "geese" }, new Object[] { adapter.getItem(0), adapter.getItem(1) });
		assertEquals(2, adapter.getCount());
	}

	@Test
	public void tapDownloadsTheAttachmentThenOpensIt() throws Exception {
		// Utils.writeFileToSDCard returns null unless storage reports mounted, and the MIME
		// mapping lets the view intent carry text/plain for .txt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		standIn.start(StandIn.SAMPLE_DATA);
		storeAttachment("1", "11", "lion", ".txt");
		ShowAttachments activity = attachments("1");

		// The first tap downloads, since no path is stored yet; the download finishes later, so
		// the test polls the database until File_Path appears.
		tap(activity, 0);
		StandIn.idleUntil(() -> filePath("11") != null);
		File file = new File(filePath("11"));
		assertEquals("lion.txt", file.getName());
		// The saved bytes must match the server's lion.txt exactly.
		assertArrayEquals(Files.readAllBytes(new File(StandIn.SAMPLE_DATA, "STORIES/lion.txt").toPath()), Files.readAllBytes(file.toPath()));

		// With a path stored, the second tap opens the file instead of downloading it again.
		tap(activity, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals("text/plain", view.getType());

		// checkActivities(true) makes starting an unresolvable intent fail, so the third tap takes
		// the path where no app can view the file and shows a toast naming the extension.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(activity, 0);
		assertEquals("No Application Available to View .txt", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOfflineShowsNoInternetConnection() {
		// Offline, the tap only raises the No Internet Connection alert, so this test starts no
		// server.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		storeAttachment("1", "11", "lion", ".txt");
		tap(attachments("1"), 0);
		assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void replyNamedDotGivesFailedAndWritesNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File data = folder.getRoot();
		// A single-event file for event 9, plus a STORIES/..txt that the server can serve.
		Files.write(new File(folder.newFolder("STORIES"), "events.txt").toPath(), "9|Odd|Odd.|01/01/2012 09:00:00|01/02/2012 09:00:00|01/01/2012 09:00:00|91:..txt\n".getBytes());
		Files.write(new File(data, "STORIES/..txt").toPath(), "text".getBytes());
		standIn.start(data);
		// The name "." joined with ".txt" gives "..txt"; the test expects the app to refuse it by
		// showing Failed, leaving File_Path null and writing no such file.
		storeAttachment("9", "91", ".", ".txt");

		tap(attachments("9"), 0);
		// String.valueOf turns a null title into "null", so the poll keeps waiting instead of
		// throwing.
		StandIn.idleUntil(() -> "Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals("Attachment is not available at the moment",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(filePath("91"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Panchtantra-MotivativeStories/..txt").exists());
	}
}
