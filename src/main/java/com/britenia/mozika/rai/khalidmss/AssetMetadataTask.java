package com.britenia.mozika.rai.khalidmss;

import android.content.res.AssetFileDescriptor;

class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
	AssetMetadataTask(MetadataTask.Listener listener) {
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		return null;
	}
}
