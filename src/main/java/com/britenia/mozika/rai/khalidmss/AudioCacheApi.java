/*
 * Declares the callback through which cache entries report status changes.
 */
package com.britenia.mozika.rai.khalidmss;

import android.support.annotation.NonNull;

public interface AudioCacheApi {
	interface StatusListener {
		void setStatus(@NonNull String filename, @NonNull CacheItem.Status status);
	}
}
