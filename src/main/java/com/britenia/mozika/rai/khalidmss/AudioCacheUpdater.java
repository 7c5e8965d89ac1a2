package com.britenia.mozika.rai.khalidmss;

import android.app.IntentService;
import android.content.Intent;

/** (Smallest compiling form; the audio-cache issue fills it.) */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
