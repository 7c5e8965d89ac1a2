/*
 * Test application whose onCreate clears static state before each test's app starts. Two static
 * fields are set to null by reflection, and the playlist holders are reset through their own
 * methods.
 */
package com.britenia.mozika.rai.khalidmss;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The app's process as the host starts it for each test: Robolectric keeps static state between
 * tests, such as the support library's LocalBroadcastManager singleton with the receivers of
 * earlier tests' activities, and the app's playlists and cache maps, so it is dropped here as a
 * new process would drop it.
 */
public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		drop(LocalBroadcastManager.class, "mInstance");
		drop(AudioCacheService.class, "cacheMaps");
		Audio235623_PlaylistManager.setPlaylist(null);
		Playlist.reset();
	}

	/**
	 * Sets a static field to null by its name. A renamed or missing field stops the run with
	 * IllegalStateException instead of silently leaving the old value in place.
	 */
	private static void drop(Class<?> owner, String staticField) {
		try {
			Field field = owner.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
