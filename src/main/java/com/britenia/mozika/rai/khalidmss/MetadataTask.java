/*
 * Base class for background metadata readers. Subclasses create a MediaMetadataRetriever, give it
 * a source, and call read for the four values. In a finally block they call release, so the
 * retriever is freed whether reading succeeded or not. The Listener receives the four strings on
 * the main thread.
 */
package com.britenia.mozika.rai.khalidmss;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata in the background. The activity keeps the running task in loadTask
 * and cancels it; a cancelled task never calls its listener (AsyncTask skips onPostExecute).
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/** Called on the main thread; a value the file doesn't hold is null. */
	interface Listener {
		void onMetadataLoaded(String title, String album, String artist, String year);
	}

	/** Title, album, artist and year, in that order, of the source the retriever was given. */
	static String[] read(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a key the source lacks, so any element of the array can
		// be null.
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}

	static void release(MediaMetadataRetriever retriever) {
		// The exception is swallowed so that a failing release, called from a finally block, never
		// replaces the task's result.
		try {
			retriever.release();
		} catch (IOException e) {
			// released anyway
		}
	}
}
