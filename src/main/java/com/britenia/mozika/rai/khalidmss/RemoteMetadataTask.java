package com.britenia.mozika.rai.khalidmss;

class RemoteMetadataTask extends MetadataTask<String, String[]> {
	RemoteMetadataTask(MetadataTask.Listener listener) {
	}

	@Override
	protected String[] doInBackground(String... urls) {
		return null;
	}
}
