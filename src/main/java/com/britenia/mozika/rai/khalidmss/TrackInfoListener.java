/*
 * Callback through which a TrackInfo reaches its receiver.
 */
package com.britenia.mozika.rai.khalidmss;

interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
