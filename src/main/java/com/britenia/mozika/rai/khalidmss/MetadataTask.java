package com.britenia.mozika.rai.khalidmss;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background. (Smallest compiling form; the track-info issue fills it.)
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	interface Listener {
		void onMetadataLoaded(String title, String album, String artist, String year);
	}
}
