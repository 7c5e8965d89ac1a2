package com.britenia.mozika.rai.khalidmss;

class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {
	interface Listener {
		void onShoutcastInfo(ShoutcastInfo info);
	}

	ShoutcastInfoTask(Listener listener) {
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		return ShoutcastInfo.empty();
	}
}
