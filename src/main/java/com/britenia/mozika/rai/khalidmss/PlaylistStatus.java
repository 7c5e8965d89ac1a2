/*
 * The manager's stages: loading, expanding and saving, each with a running value and the values it
 * can end in.
 */
package com.britenia.mozika.rai.khalidmss;

/** What the playlist manager last did; stored by name in its preferences and broadcasts. */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
