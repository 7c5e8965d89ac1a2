/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * SharedPreferences, so other components can query progress through the static getStatus,
 * isLoading, isSaving and isExpanding helpers. The playlist being worked on lives in a static
 * field: a successful LOAD or EXPAND stores it there, and EXPAND and SAVE work on whatever it
 * holds. CANCEL is caught in onStartCommand on the main thread; it sets volatile flags and task
 * states that the worker checks after loading or expanding.
 */
package com.britenia.mozika.rai.khalidmss;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio235623_PlaylistManager extends IntentService {

	/**
	 * All preference, action, extra and broadcast names are built from this prefix, so senders and
	 * receivers must use these same constants.
	 */
	private static final String PACKAGE_PREFIX = "com.example.musicapp.";
	private static final String PREFS_NAME = PACKAGE_PREFIX + "Audio235623.PlaylistManager";
	private final static String ACTION_PREFIX = PACKAGE_PREFIX + "Audio235623.PlaylistManager.";

	private static final String KEY_STATUS = "STATUS";

	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// action
	private static final String LOAD = "LOAD";
	private static final String SAVE = "SAVE";
	private static final String EXPAND = "EXPAND";
	private static final String CANCEL = "CANCEL";
	/**
	 * Each action name joins ACTION_PREFIX, "action." and the verb; onHandleIntent and
	 * onStartCommand compare the incoming action against these exact strings.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action." + LOAD;
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action." + EXPAND;
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action." + CANCEL;
	private static final String ACTION_SAVE = ACTION_PREFIX + "action." + SAVE;
	// broadcast
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "Audio235623.PlaylistManager.broadcast.";
	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry the
	 * current status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Static, so the playlist outlives one service instance for as long as the process lives;
	 * getPlaylist and setPlaylist are its only accessors here.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread and read by the worker, hence volatile; it is
	 * never reset, so it affects every later request this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy flip its state to CANCELLED
	 * from another thread.
	 */
	private volatile Playlist.FileHandler playlistFileHandler;
	private volatile Playlist.Expander expansionTask;
	/**
	 * Mirrors the last value setStatus persisted; broadcastError and the not-loaded broadcast read
	 * it.
	 */
	private volatile PlaylistStatus status;
	
	public Audio235623_PlaylistManager() {
		super("Audio235623_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, unlike the one-day default used when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio235623_PlaylistManager.class);
		// Supply the playlist filename as an extra.
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns a playlist only if the read succeeded, was not cancelled, and the data is young
	 * enough; every other path returns null after recording NOT_FOUND, STALE or ERROR_LOADING.
	 * Example: timestamp 1,000,000 and now 1,500,000 gives age 500,000, which passes a one-day
	 * limit of 86,400,000. A negative age, from a timestamp later than now, counts as STALE unless
	 * maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		playlistFileHandler = new Playlist.FileHandler();
		if (playlistFileHandler != null) {
			try {
				// The clock is read before the file, so the time spent reading does not add to the
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFileHandler.read(this, filename);
				// A cancelled or failed read that throws nothing leaves p null and sets
				// ERROR_LOADING; the caller then reports a cancel as CANCELLED_LOADING.
				if (!playlistFileHandler.isCancelled()
								&& playlistFileHandler.state != Playlist.FileHandler.State.FAILED) {
					long age = currentTimeMillis - playlistFileHandler.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = new Playlist(playlistFileHandler, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the new playlist before onHandleIntent stores it
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values come only from setStatus as
	 * enum names, which valueOf maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so the broadcaster is ready for
		// every request.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the file handler is left alone; otherwise a pending or running handler is
		// marked CANCELLED. A pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFileHandler != null
							&& (playlistFileHandler.state == Playlist.FileHandler.State.PENDING
							|| playlistFileHandler.state == Playlist.FileHandler.State.RUNNING)) {
				playlistFileHandler.state = Playlist.FileHandler.State.CANCELLED;
			}
		}
		if (expansionTask != null
						&& (expansionTask.state == Playlist.Expander.State.PENDING
						|| expansionTask.state == Playlist.Expander.State.RUNNING)) {
			expansionTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A null or empty filename fails at once; for null, broadcastError adds no
				// filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a CANCEL that arrives mid-read discards the result and
				// reports CANCELLED_LOADING instead.
				if (cancelled
								|| (playlistFileHandler != null && playlistFileHandler.isCancelled())
								|| (expansionTask != null && expansionTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// There is something to send.
						Intent data = new Intent();
						data.setAction(BROADCAST_PLAYLIST_LOADED);
						data.addCategory(Intent.CATEGORY_DEFAULT);
						// Other components identify the playlist by its
						// filename and its id, in the extras.
						setPlaylist(playlist);

						data.putExtra(EXTRA_FILENAME, filename);
						data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(data);
					}
				} else {
					// Reports NOT_FOUND, STALE or ERROR_LOADING together with the filename, so a
					// caller can tell a stale cache from a failure.
					Intent data = new Intent();
					data.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					data.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING.
					data.putExtra(EXTRA_STATUS, status.name());
					data.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(data);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist; without one the request ends with
				// ERROR_EXPANDING and no id extra.
				Playlist playlist = getPlaylist();
				if (playlist != null) {
					final String playlistID = playlist.id;
					Playlist computedPlaylist = null;
					// dynamically generated playlist
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Saving is only considered for a non-empty name; a null name passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						// just in case
						final Resources resources = getResources();
						if (resources != null) {
							// The expander gets the id and name, then the source, mode, position
							// and category are copied from the current playlist before the four
							// string arrays are added as tracks and the result is built.
							expansionTask = new Playlist.Expander(playlist.id, playlist.name);
							if (expansionTask != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expansionTask.source = playlist.source;
								expansionTask.context = this;
								expansionTask.mode = playlist.mode;
								expansionTask.position = playlist.position;
								expansionTask.category = playlist.category;
								computedPlaylist = expansionTask.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion discards the built playlist even if build returned
					// one.
					if (expansionTask != null && expansionTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					if (computedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, which also becomes the
						// current one below.
						AudioService.onPlaylistExpanded(computedPlaylist);

						if (computedPlaylist != null) {
							// We have something to send.
							Intent data = new Intent();
							data.setAction(BROADCAST_PLAYLIST_EXPANDED);
							data.addCategory(Intent.CATEGORY_DEFAULT);
							// Other components identify the playlist by its
							// id, in the extras.
							setPlaylist(computedPlaylist);
							data.putExtra(EXTRA_PLAYLIST_ID, computedPlaylist.id);
							broadcaster.sendBroadcast(data);
						}
						// Saving follows the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(computedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist records
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// canceling work
				// see onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread for each startService call, before the intent joins the worker
	 * queue, so a CANCEL can reach work already running. The CANCEL intent is still passed on to
	 * super and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling is handled here instead of in the work queue, so that
		// the work in progress can be stopped.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFileHandler != null) {
					playlistFileHandler.state = Playlist.FileHandler.State.CANCELLED;
				}
				if (expansionTask != null) {
					expansionTask.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any task the lines above
				// have not already marked.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Writes the playlist to private app storage under filename and broadcasts PLAYLIST_SAVED, or
	 * ERROR_SAVING on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		playlistFileHandler = new Playlist.FileHandler(playlist);
		if (playlistFileHandler == null) {
			return;
		}
		try {
			playlistFileHandler.state = Playlist.FileHandler.State.RUNNING;
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistFileHandler.write(dos);
				playlistFileHandler.state = Playlist.FileHandler.State.DONE;
			} catch (IOException e) {
				playlistFileHandler.state = Playlist.FileHandler.State.FAILED;
				throw e;
			} finally {
				if (dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}

			// So far so good. There is something to send.
			setStatus(PlaylistStatus.SAVED);
			Intent data = new Intent();
			data.setAction(BROADCAST_PLAYLIST_SAVED);
			data.addCategory(Intent.CATEGORY_DEFAULT);
			// Other components identify the saved playlist by its
			// filename, in the extras.
			data.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(data);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra is read from the field, so setStatus must run before this is called for
	 * receivers to get the matching status.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent data = new Intent();
		data.setAction(BROADCAST_ERROR);
		data.addCategory(Intent.CATEGORY_DEFAULT);
		data.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			data.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			data.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(data);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here, and isSaving below counts it too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
