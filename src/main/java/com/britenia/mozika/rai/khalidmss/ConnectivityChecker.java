package com.britenia.mozika.rai.khalidmss;

/** (Smallest compiling form; the audio-cache issue fills it.) */
final class ConnectivityChecker {
	private ConnectivityChecker() {
	}

	static boolean isConnected() {
		return false;
	}
}
