package com.britenia.mozika.rai.khalidmss;

/** A shoutcast server's status. */
class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	int streamStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
