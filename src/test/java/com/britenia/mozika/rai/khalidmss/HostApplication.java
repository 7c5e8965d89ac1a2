package com.britenia.mozika.rai.khalidmss;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The app's process as the host starts it for each test: Robolectric keeps the support library's
 * LocalBroadcastManager singleton, with the receivers of earlier tests' activities, so it is
 * dropped here as a new process would drop it.
 */
public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
