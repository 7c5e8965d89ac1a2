/*
 * Runs on a worker thread. It points a retriever at a URL, reads the four values, and always
 * releases the retriever before passing the values to the listener on the main thread.
 */
package com.britenia.mozika.rai.khalidmss;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads title, album, artist and year of a remote file; all null when nothing can be read. */
class RemoteMetadataTask extends MetadataTask<String, String[]> {
	private final MetadataTask.Listener listener;

	RemoteMetadataTask(MetadataTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The retriever is given the URL with an empty header map, so no extra request headers
			// are sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return read(retriever);
		} catch (RuntimeException e) {
			// Not reachable, or not media the retriever can read.
			return new String[4];
		} finally {
			// Runs on success and on failure, so the retriever is always released.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] metadata) {
		listener.onMetadataLoaded(metadata[0], metadata[1], metadata[2], metadata[3]);
	}
}
