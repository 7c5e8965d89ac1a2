/*
 * Holds a track's artist, album and year as plain strings.
 */
package com.britenia.mozika.rai.khalidmss;

class TrackInfo {
	String artist;
	String album;
	String year;
}
