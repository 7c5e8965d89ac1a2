/*
 * Static network check that keeps a single application context and asks the platform's
 * ConnectivityManager for the active network.
 */
package com.britenia.mozika.rai.khalidmss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a network connection; AudioCacheService hands it the context once. */
final class ConnectivityChecker {
	private static Context context;

	private ConnectivityChecker() {
	}

	static void setContext(Context context) {
		// The application context is kept instead of the caller's, so the static field never holds
		// an activity.
		ConnectivityChecker.context = context.getApplicationContext();
	}

	/**
	 * setContext must run first; while context is still null this throws NullPointerException.
	 */
	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
