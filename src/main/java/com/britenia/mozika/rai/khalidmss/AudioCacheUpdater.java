/*
 * Handles one request at a time as a foreground service. It answers with a SAVED or ERROR
 * broadcast that carries the key, the path and the autoplay extras back, so the receiver can act
 * on the finished download.
 */
package com.britenia.mozika.rai.khalidmss;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file than the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, or else the file's own entries (none if it is missing),
 * gets KEY marked downloaded at PATH, and is saved to that file.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.example.audioapp.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.audioapp.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.example.audioapp.extra.KEY";
	private static final String EXTRA_PATH = "com.example.audioapp.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.example.audioapp.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.example.audioapp.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a reply.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;
		try {
			// A map registered under the filename is preferred to the file, so the save also keeps
			// that map's entries that were not yet written.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = read(filename);
			}
			// The status is set last, so a status listener told of DOWNLOADED finds the path and
			// availability already in place.
			map.setPath(key, path);
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		broadcast.putExtra(EXTRA_PATH, path);
		broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		// The cast picks the Parcelable overload of putExtra for the generic getParcelableExtra
		// result; a missing extra is passed on as null.
		broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * A missing file starts an empty map, so the first download into a new file is still recorded;
	 * any other read failure propagates and becomes ERROR.
	 */
	private AudioCacheMap read(String filename) throws IOException {
		try {
			return AudioCacheMap.load(this, filename);
		} catch (FileNotFoundException e) {
			return new AudioCacheMap(null);
		}
	}
}
