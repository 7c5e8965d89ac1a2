/*
 * The only player kind; PodcastPreferences always returns STREAM.
 */
package com.britenia.mozika.rai.khalidmss;

enum PlayerType {
	STREAM
}
