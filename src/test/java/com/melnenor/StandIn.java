/*
 * A JUnit rule plus static helpers that every test here uses. The instance part owns one
 * HttpServer per test: start() launches StoryServer on the given data and routes HTTP through it
 * with the proxy properties, after() stops it, and before() clears GetEventList's static flag. The
 * static helpers pump the main looper, count database rows and turn a ListView's rows into text.
 */
package com.melnenor;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnenor.activities.GetEventList;
import com.melnenor.activities.R;
import com.melnenor.db.DBAdapter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import storyservice.StoryServer;

/**
 * Test rule and helpers: the story service stand-in (stopped after each test), the main looper, the
 * rows a list shows, the database.
 */
public final class StandIn extends ExternalResource {
	/**
	 * A relative path, so tests must run from the project root.
	 */
	public static final File SAMPLE_DATA = new File("stubs/data");
	private HttpServer server;

	/** Starts the stand-in on a free loopback port and points the app's hosts at it through the proxy setting. */
	public void start(File data) throws IOException {
		server = StoryServer.start(0, data);
		// These properties reach any HTTP client that honours them. They stay set after a test,
		// and each start overwrites the port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** The flag is static: a test that left the list screen updating would stop every later sync. */
	@Override
	protected void before() {
		GetEventList.isActivityUpdating = false;
	}

	@Override
	protected void after() {
		if (server != null) {
			// stop(0) closes at once, without waiting for exchanges still in progress.
			server.stop(0);
		}
	}

	/** A copy of the sample data in folder, to change in a test: the app's own is folder/STORIES. */
	public static File copySampleData(File folder) throws IOException {
		// Only STORIES is copied. mkdir returns false when the folder already exists, and
		// Files.copy then throws for any file already there, so the folder must start empty.
		new File(folder, "STORIES").mkdir();
		for (File file : new File(SAMPLE_DATA, "STORIES").listFiles()) {
			Files.copy(file.toPath(), new File(folder, "STORIES/" + file.getName()).toPath());
		}
		return folder;
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// The wait ends with an AssertionError after ten seconds, so a stuck wait fails the test
		// rather than hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep lets background threads make progress between idles.
			Thread.sleep(20);
		}
		// A final idle runs whatever the last background step posted after done became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The number of rows in the app's table that match where (all for null). */
	public static int count(String table, String where) {
		Cursor cursor = new DBAdapter(RuntimeEnvironment.getApplication()).getDatabaseinstance(false)
				.query(table, null, where, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** The rows the list shows, each "name | description | read or unread". */
	public static String[] rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		String[] rows = new String[adapter.getCount()];
		for (int i = 0; i < rows.length; i++) {
			View row = adapter.getView(i, null, list);
			LinearLayout eventrow = (LinearLayout) row.findViewById(R.id.eventrow);
			// Read state comes from the row's background: the eventrow drawable means unread, and
			// any other drawable means read.
			boolean unread = shadowOf(eventrow.getBackground()).getCreatedFromResId() == R.drawable.eventrow;
			rows[i] = ((TextView) row.findViewById(R.id.eventName)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.eventDescription)).getText() + " | "
					+ (unread ? "unread" : "read");
		}
		return rows;
	}
}
