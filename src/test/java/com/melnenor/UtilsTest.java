/*
 * Checks two Utils helpers under Robolectric: turning service date text into epoch milliseconds,
 * and writing bytes to a file under external storage, which must depend on the storage state the
 * shadow reports.
 */
package com.melnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import com.melnenor.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void readsTheServiceDateAndGivesZeroForAnUnreadableOne() {
		Calendar expected = Calendar.getInstance();
		// clear() drops the current time, milliseconds included, so the expected value holds only
		// the fields set below.
		expected.clear();
		// The text below must be read month first, as 1 March, not 3 January, in the default time
		// zone Calendar.getInstance uses.
		expected.set(2012, Calendar.MARCH, 1, 9, 5, 30);
		assertEquals(expected.getTimeInMillis(), Utils.getTimeInMilliseconds("03/01/2012 09:05:30"));
		// Text that doesn't parse must give 0 rather than throw.
		assertEquals(0, Utils.getTimeInMilliseconds("next Tuesday"));
	}

	@Test
	public void writesFileWhereThePathSaysOnlyWhenStorageIsMounted() throws Exception {
		// ShadowEnvironment decides what Environment.getExternalStorageState reports, so the same
		// call can be tried mounted and unmounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = Utils.writeFileToSDCard(context, "lion", ".txt", "roar".getBytes());
		// The file must land in the Panchtantra-MotivativeStories folder under external storage,
		// named by the name plus the extension.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Panchtantra-MotivativeStories/lion.txt").getAbsolutePath(), path);
		assertArrayEquals("roar".getBytes(), Files.readAllBytes(new File(path).toPath()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted storage must give null rather than a path.
		assertNull(Utils.writeFileToSDCard(context, "mouse", ".txt", "squeak".getBytes()));
	}
}
