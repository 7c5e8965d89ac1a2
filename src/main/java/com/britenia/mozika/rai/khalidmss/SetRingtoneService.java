package com.britenia.mozika.rai.khalidmss;

import android.app.IntentService;
import android.content.Intent;

/** Sets a track as ringtone, notification or alarm sound. (Smallest compiling form; its issue fills it.) */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
