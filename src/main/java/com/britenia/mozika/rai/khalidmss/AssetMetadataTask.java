/*
 * Extracts the four metadata fields of an asset descriptor off the calling thread and hands them
 * to a listener, reading with a MediaMetadataRetriever that is released, and a descriptor that is
 * closed, whatever happens.
 */
package com.britenia.mozika.rai.khalidmss;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads title, album, artist and year of an asset the activity opened, and closes it. */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
	private final MetadataTask.Listener listener;

	AssetMetadataTask(MetadataTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is used; the task owns it and closes it, so the caller must
		// not use it afterwards.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return read(retriever);
		} catch (RuntimeException e) {
			// Not media the retriever can read: no metadata.
			return new String[4];
		} finally {
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// nothing more is read from it
			}
		}
	}

	@Override
	protected void onPostExecute(String[] metadata) {
		listener.onMetadataLoaded(metadata[0], metadata[1], metadata[2], metadata[3]);
	}
}
