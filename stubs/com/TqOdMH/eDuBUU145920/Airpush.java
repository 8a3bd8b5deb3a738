/*
 * Stand-in for an ad SDK that can't be had here: the constructor and the calls the app makes, and
 * it shows nothing.
 */
package com.TqOdMH.eDuBUU145920;

import android.content.Context;

public class Airpush {

	public Airpush(Context context) {
	}

	public void startSmartWallAd() {
	}

	public void startIconAd() {
	}

	public void startPushNotification(boolean test) {
	}
}
