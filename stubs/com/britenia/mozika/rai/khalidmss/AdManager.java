/*
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ad.
 */
package com.britenia.mozika.rai.khalidmss;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
	private AdManager() {
	}

	/** Leaves the ad layout empty. */
	static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	static void onActivityRestart() {
	}
}
