/*
 * Handles one load request at a time on its worker thread and answers with a LOADED,
 * FILE_NOT_FOUND or ERROR broadcast.
 */
package com.britenia.mozika.rai.khalidmss;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME back into a cache map and registers it under that name,
 * where AudioCacheService picks it up when LOADED arrives.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * This is the same key that AudioCacheSaver.reply reads, so the reply echoes the filename back
	 * to the requester.
	 */
	private static final String EXTRA_FILENAME = "com.example.audioapp.extra.FILENAME";
	private static final String BROADCAST_PREFIX = "com.example.audioapp.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// The map is registered before the reply is sent, so a receiver of LOADED finds it; on
			// failure nothing is registered.
			AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		AudioCacheSaver.reply(this, BROADCAST_PREFIX + result, intent);
	}
}
