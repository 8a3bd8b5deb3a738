/*
 * Static helpers the app's screens and service call: whether a network is connected, a one-button
 * alert, conversion between the service's date text and epoch milliseconds, and saving bytes into
 * a folder named by StaticDataHolder.APP_NAME on external storage. No method keeps state, and each
 * call builds its own SimpleDateFormat, so no formatter is ever shared between threads.
 */
package com.melnenor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers shared by the activities and the download service: network state, dialogs, the
 * service's dates and files on external storage.
 */
public class Utils {

	/** The form in which the service sends its dates. */
	private static final String SERVICE_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

	/**
	 * @return true when the system reports an active network that is connected
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// The null check comes first, so having no active network yields false rather than a
		// NullPointerException; a network that exists but is not yet connected also yields false.
		return info != null && info.isConnected();
	}

	/**
	 * Shows an alert with the given title and message and an OK button that closes it. Call it on
	 * the UI thread.
	 */
	public static AlertDialog getOKDialog(Context ctx, String title, String message) {
		// show() displays the dialog and also returns it, so the caller receives a dialog that is
		// already on screen.
		return new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * @param date the service's date text, MM/dd/yyyy HH:mm:ss
	 * @return the date in milliseconds since the epoch, or 0 when it can't be read
	 */
	public static long getTimeInMilliseconds(String date) {
		try {
			// HH is a 24-hour field and the default time zone applies, so "03/02/2012 09:00:00"
			// reads as 2 March 2012 at 9 a.m. local time. trim() lets surrounding spaces through,
			// and DateFormat.parse ignores any text after the pattern.
			return new SimpleDateFormat(SERVICE_DATE_FORMAT).parse(date.trim()).getTime();
		} catch (ParseException e) {
			// 0 is the epoch itself, so when callers compare times, an unreadable date sorts as
			// older than any real one.
			return 0;
		}
	}

	/**
	 * @return the milliseconds as readable date text
	 */
	public static String getFormattedDate(long milliseconds) {
		// This uses the default zone and locale with a 12-hour clock and AM/PM marker: the value
		// parsed from "03/02/2012 09:00:00" comes back as "02 Mar 2012, 09:00 AM" in an English
		// locale.
		return new SimpleDateFormat("dd MMM yyyy, hh:mm a").format(new Date(milliseconds));
	}

	/**
	 * Writes data to name + extension in the app's folder on external storage, creating the folder
	 * when needed.
	 * @return the file's absolute path, or null when external storage isn't mounted or the write
	 *         fails
	 */
	public static String writeFileToSDCard(Context ctx, String name, String extension, byte[] data) {
		// Without mounted storage there is nowhere to write, so the method returns before it
		// touches the file system.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File folder = new File(Environment.getExternalStorageDirectory(), StaticDataHolder.APP_NAME);
		File file = new File(folder, name + extension);
		try {
			// mkdirs() returns false when the folder already exists, so its result is ignored; a
			// real failure surfaces when the stream opens, as FileNotFoundException.
			folder.mkdirs();
			// A file with the same name is overwritten, not appended to.
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				// Closing in finally releases the handle even when write throws, and that
				// exception still reaches the catch below.
				out.close();
			}
		} catch (Exception e) {
			// Every failure collapses into null, and a file that was created before the error is
			// left in place.
			return null;
		}
		return file.getAbsolutePath();
	}
}
