/*
 * Looks up the manifest label of one of the app's activities, named by its position in the
 * activity_000_classes string array as a class name relative to the app's package.
 */
package com.britenia.mozika.rai.khalidmss;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
	private ActivityTitles() {
	}

	/** The label of the activity that activity_000_classes names at index; "" when there is none. */
	static String getTitle(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// An index outside the array, negative ones included, gives an empty title rather than an
		// exception.
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			ComponentName component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classNames[index]);
			return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
