/*
 * Player-type lookup that ignores its context and always answers STREAM.
 */
package com.britenia.mozika.rai.khalidmss;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** Audio is always played as a stream; no setting chooses another player. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
