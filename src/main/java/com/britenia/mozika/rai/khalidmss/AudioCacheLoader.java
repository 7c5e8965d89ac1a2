package com.britenia.mozika.rai.khalidmss;

import android.app.IntentService;
import android.content.Intent;

/** (Smallest compiling form; the audio-cache issue fills it.) */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
