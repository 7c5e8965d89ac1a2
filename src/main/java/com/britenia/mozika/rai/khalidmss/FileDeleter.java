package com.britenia.mozika.rai.khalidmss;

import android.os.AsyncTask;

/** Deletes a file in the background. (Smallest compiling form; the audio-cache issue fills it.) */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	FileDeleter(DeleteCallback callback) {
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return false;
	}
}
