/*
 * Stand-in for the Facebook SDK's FacebookSdk, an ad-measurement service that cannot run here (no
 * served SDK starts without a Facebook application id). It holds only the member that the app
 * calls, and does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
