package com.britenia.mozika.rai.khalidmss;

import android.app.IntentService;
import android.content.Intent;

/** (Smallest compiling form; the audio-cache issue fills it.) */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
