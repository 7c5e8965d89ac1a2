package com.britenia.mozika.rai.khalidmss;

/** The cache's entries by URL. (Smallest compiling form; the audio-cache issue fills it.) */
public class AudioCacheMap {
	interface FileDeletionListener {
		void onFileDeleted(String filename, String path, boolean success);
	}

	static final AudioCacheMap defaultMap = new AudioCacheMap(null);

	FileDeletionListener deleteListener;
	AudioCacheApi.StatusListener statusListener;

	AudioCacheMap(FileDeletionListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static String getDirectory() { return ""; }
	void setStatus(String key, CacheItem.Status status) { }
	CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
	void setProgress(String key, int progress) { }
	void setCached(String key, boolean cached) { }
	boolean isCached(String key) { return false; }
	String getPath(String key) { return ""; }
	void setPath(String key, String path) { }
	String createPath(String key) { return ""; }
	CacheItem getItem(String key) { return CacheItem.empty(); }
	boolean hasEntry(String key) { return false; }
	void merge(AudioCacheMap other) { }
}
