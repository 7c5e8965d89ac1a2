/*
 * Parses a shoutcast 7.html status page into six numeric counters and a song title. parse strips
 * the HTML, splits the text on commas and fills a new instance. It returns the shared EMPTY
 * instance whenever there are too few fields or a counter is not a number.
 */
package com.britenia.mozika.rai.khalidmss;

import android.text.Html;

/**
 * A shoutcast server's status, as its page /7.html gives it: "current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate, song title" inside some HTML.
 */
class ShoutcastInfo {
	/**
	 * A shared sentinel with zero counters and an empty title; parse returns it on every failure.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	int streamStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	/** The one instance that stands for "no status"; callers compare with it by reference. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The status a 7.html page holds, or empty() when the page isn't in that format. */
	@SuppressWarnings("deprecation")
	static ShoutcastInfo parse(String page) {
		// The song title is the last field and may itself contain commas.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// For example "5,1,10" yields only three fields and is rejected.
		if (fields.length < 7) {
			return EMPTY;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		// With the limit of 7, "5,1,9,32,8,128,Artist, Song" keeps "Artist, Song" whole as the
		// title.
		info.songTitle = fields[6].trim();
		return info;
	}

	String getSongTitle() {
		return songTitle;
	}
}
