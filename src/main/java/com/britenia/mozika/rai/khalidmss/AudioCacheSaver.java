/*
 * Runs as a foreground IntentService that saves one cache map per request and reports SAVED, ERROR
 * or CANCELLED through a local broadcast. The static helpers are shared: AudioCacheUpdater also
 * uses startInForeground, and AudioCacheLoader sends its result through reply.
 */
package com.britenia.mozika.rai.khalidmss;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name. A name
 * with no registered map has nothing to save, and its save is reported cancelled.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.example.audioapp.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.example.audioapp.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_PREFIX = "com.example.audioapp.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** AudioCacheService starts the saver and the updater as foreground services. */
	static void startInForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
		service.startForeground(IdGenerator.nextId(), notification);
	}

	/** Tells AudioCacheService the result for the request's file, with FILENAME and MERGE_AND_DELETE echoed. */
	static void reply(Context context, String action, Intent request) {
		Intent broadcast = new Intent(action);
		// Receivers' filters must list the default category, since every category of an intent
		// must appear in a matching filter.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
		// MERGE_AND_DELETE is passed on as false when the request lacks it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Foreground is entered once, when the service is created, before any request is handled.
		startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The map is looked up when the request runs, not when it was sent, so what is saved is
		// the map's content at that moment.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result;
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		reply(this, BROADCAST_PREFIX + result, intent);
	}
}
