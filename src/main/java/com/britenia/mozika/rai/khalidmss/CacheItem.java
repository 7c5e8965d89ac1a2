/*
 * Holds the state of one cached audio file; empty() gives an entry with status NONE, an empty path
 * and zero progress.
 */
package com.britenia.mozika.rai.khalidmss;

/** One entry of the audio cache: where the file is, whether it is there, and what is happening to it. */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	boolean available;
	Status status = Status.NONE;
	String path = "";
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}
}
