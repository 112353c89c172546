/*
 * Stand-in for the Facebook SDK's AppEventsLogger (see FacebookSdk beside it). It holds only the
 * member that the app calls, and does nothing.
 */
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

	public static void activateApp(Context context) {
	}
}
