package com.britenia.mozika.rai.khalidmss;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the player screen's playlist. (Smallest compiling form; the playback issue fills it.)
 */
public class AudioService extends Service {
	enum State { Preparing, Playing, Paused, Stopped }

	int startPosition;

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	String getPlayAction() { return "com.example.musicapp.audio.action.PLAY"; }
	String getPauseAction() { return "com.example.musicapp.audio.action.PAUSE"; }
	String getStopAction() { return "com.example.musicapp.audio.action.STOP"; }
	String getPreviousAction() { return "com.example.musicapp.audio.action.PREVIOUS"; }
	String getNextAction() { return "com.example.musicapp.audio.action.NEXT"; }
	State getState() { return State.Stopped; }
	boolean isPlaying() { return false; }
	boolean isPaused() { return false; }
	boolean isStopped() { return true; }
	boolean isStreaming() { return false; }
	boolean hasTrack() { return false; }
	int getPosition() { return -1; }
	int getDuration() { return -1; }
	String getNowPlayingText() { return ""; }
	AudioItem getCurrentItem() { return null; }
	Playlist getPlaylist() { return null; }
	void setPlaylist(Playlist playlist) { }
	Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	void setRepeatMode(Playlist.RepeatMode repeatMode) { }
	Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	void setAutoPlay(boolean autoPlay) { }
	void seekTo(int millis) { }
}
