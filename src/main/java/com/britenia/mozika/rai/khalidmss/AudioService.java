/*
 * Runs playback in the background: startService intents with play, pause, stop, previous and next
 * actions drive one MediaPlayer at a time over the current Playlist, and MediaPlayer callbacks
 * advance the playlist or stop on error. Every change is reported as a local broadcast (track
 * changed, now-playing text, state, position, error) that the screen listens for. A play request
 * for a playlist the service doesn't hold is parked until the playlist manager hands that playlist
 * over through the static onPlaylistLoaded, which reaches the running service through instance.
 * Cached downloads found in the map registered as audio_cache.dat are played instead of streaming.
 */
package com.britenia.mozika.rai.khalidmss;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the player screen's playlist with a MediaPlayer, driven by the screen's startService
 * intents, and tells the screen what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.example.musicapp.audio.action.";
	private static final String BROADCAST_PREFIX = "com.example.musicapp.broadcast.";
	private static final String EXTRA_PREFIX = "com.example.musicapp.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	/** The cache file the player screen switches the cache service to. */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/** The running service, which a loaded playlist is handed to. */
	private static AudioService instance;

	/** Where the next prepared track starts, in milliseconds. */
	int startPosition;

	/**
	 * The handler is bound to the main looper, so takePlaylist runs on the main thread whichever
	 * thread delivers a loaded playlist.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	/**
	 * The state starts as Stopped; after construction only setState changes it, and setState also
	 * broadcasts every change.
	 */
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private int playerType;
	/** A download-and-play waits for its playlist: its id and the index to play once it is loaded. */
	private boolean autoPlay;
	private String autoPlayPlaylistId;
	private int autoPlayIndex;

	/** The playlist manager has loaded a playlist: a service waiting for it plays the wanted track. */
	static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				public void run() {
					service.takePlaylist(playlist);
				}
			});
		}
	}

	/**
	 * The playlist manager has expanded a playlist and hands over the expanded one; it is taken
	 * like a loaded one, that is only by a service waiting for it whose wanted track it holds.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// The field is cleared only if it still points here, so another instance stored since then
		// is not dropped.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without an action, does nothing, and the service asks not to be
		// recreated.
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		// The player type is kept from earlier requests when this one carries none, and it is sent
		// with every state broadcast.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (action.equals(getPlayAction())) {
			processPlay(intent);
		} else if (action.equals(getPauseAction())) {
			// A pause while preparing or stopped is ignored, since only a started player can be
			// paused.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (action.equals(getPreviousAction())) {
			if (playlist != null && playlist.previous()) {
				moved();
			}
		} else if (action.equals(getNextAction())) {
			if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
				moved();
			}
		}
		// START only brings the service up.
		return START_NOT_STICKY;
	}

	private void processPlay(Intent intent) {
		// Example: PLAY without an index resumes a paused track; otherwise it restarts the current
		// track from the start, or from startPosition.
		if (!intent.hasExtra(EXTRA_TRACK_INDEX)) {
			if (state == State.Paused) {
				resume();
			} else {
				play();
			}
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A null playlist id means the index refers to the playlist already held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The track belongs to a playlist this service doesn't hold: load it and play the track
			// when it arrives, unless the user takes control first (setAutoPlay(false)).
			autoPlay = true;
			autoPlayPlaylistId = playlistId;
			autoPlayIndex = index;
			String title = intent.getStringExtra(EXTRA_TITLE);
			if (title != null) {
				broadcastNowPlayingText(title);
			}
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					autoPlay = false;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// A request for the paused track, matched by normalized URL, resumes that track instead of
		// restarting it.
		if (state == State.Paused && AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
			resume();
		} else {
			playlist.setCurrentIndex(index);
			play();
		}
	}

	private void takePlaylist(Playlist loaded) {
		// Any other loaded playlist, or one whose index is out of range, is ignored and the
		// current playlist stays.
		if (autoPlay && loaded != null && autoPlayPlaylistId.equals(loaded.id) && loaded.isValidIndex(autoPlayIndex)) {
			autoPlay = false;
			playlist = loaded;
			playlist.setCurrentIndex(autoPlayIndex);
			play();
		}
	}

	/** After next or previous: a track that plays or is paused gives way to the new current one. */
	private void moved() {
		if (state == State.Stopped) {
			// Nothing plays; the state is told again so that the screen redraws the selection.
			broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
			setState(State.Stopped);
		} else {
			// A paused track is not kept paused: the new current track starts playing.
			play();
		}
	}

	/** Plays the playlist's current track from the start (or from startPosition). */
	private void play() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			return;
		}
		// The old player is released first, so at most one MediaPlayer is held at a time.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.url);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// Closing right after setDataSource is allowed, so the asset is not held open
					// during playback.
					fd.close();
				}
				streaming = false;
			} else {
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
				// The cached file is used only if the entry is cached and its file still exists;
				// for example, a deleted download falls back to streaming item.url.
				if (cacheMap != null && cacheMap.isCached(item.url) && new File(cacheMap.getPath(item.url)).exists()) {
					player.setDataSource(cacheMap.getPath(item.url));
					streaming = false;
				} else {
					player.setDataSource(item.url);
					streaming = true;
				}
			}
		} catch (IOException e) {
			// currentItem is already set, so error() can name the failing track.
			error();
			return;
		}
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcastNowPlayingText(item.title);
		setState(State.Preparing);
		// Playback starts in onPrepared; until then the state is Preparing, and getPosition and
		// getDuration answer -1.
		player.prepareAsync();
	}

	private void resume() {
		player.start();
		setState(State.Playing);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(State.Stopped);
	}

	/** The current track can't be played: the player stops and the screen is told why. */
	private void error() {
		// The message is built before stop(), which clears currentItem.
		String message = getString(R.string.unable_to_play, currentItem.title);
		stop();
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition applies to one prepare only and is reset once it is used; the seek's
		// completion broadcasts the new position.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The advance is marked AUTOMATIC, unlike the MANUAL one of the next action; when the
		// playlist doesn't move, playback stops.
		if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
			play();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
		broadcast(intent);
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// The state is mirrored into the playlist, so it is kept with the playlist as well.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastNowPlayingText(String text) {
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Receivers must include the default category in their filters to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
	String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
	String getStopAction() { return ACTION_PREFIX + "STOP"; }
	String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }
	String getNextAction() { return ACTION_PREFIX + "NEXT"; }
	State getState() { return state; }
	boolean isPlaying() { return state == State.Playing; }
	boolean isPaused() { return state == State.Paused; }
	boolean isStopped() { return state == State.Stopped; }
	/** Whether the track plays from its remote URL rather than from the assets or the cache. */
	boolean isStreaming() { return streaming; }
	boolean hasTrack() { return currentItem != null; }

	/** Milliseconds into the track, -1 while none is prepared. */
	int getPosition() {
		// Preparing and Stopped are excluded because the player is then not yet prepared, or has
		// been released.
		return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, -1 while none is prepared. */
	int getDuration() {
		return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
	}

	String getNowPlayingText() { return currentItem != null ? currentItem.title : ""; }
	AudioItem getCurrentItem() { return currentItem; }
	Playlist getPlaylist() { return playlist; }
	/**
	 * Replaces the playlist without touching the player or the current track.
	 */
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
	/**
	 * Setting false cancels a parked download-and-play, so a later takePlaylist ignores the
	 * playlist it is given.
	 */
	void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

	/** Seeks in the prepared track; before one is prepared, it is where the next one starts. */
	void seekTo(int millis) {
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(millis);
		} else {
			// Example: seekTo(30000) while stopped makes the next prepared track start at 30 s.
			startPosition = millis;
		}
	}
}
