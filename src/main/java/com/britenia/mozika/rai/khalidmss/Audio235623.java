/*
 * Lists one playlist's audio tracks and plays them through a bound AudioService. It tracks each
 * track's download state through a bound AudioCacheService. The playlist is either built at once
 * from string-array resources or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio235623_PlaylistManager, whose answers arrive as local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a list refresh and a service sync. onStart
 * binds both services and registers three local receivers, and onStop undoes each of these, so
 * code that touches audioService or cacheService has to allow for null. Player broadcasts update
 * the seek bar, time labels, title text and play/pause buttons only while the service's playlist
 * matches this one. Long-press menus set a track as ringtone, notification or alarm sound after a
 * write-settings and storage permission chain, share it, show its metadata in a dialog, or manage
 * its cached download.
 */
package com.britenia.mozika.rai.khalidmss;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity itself is the click listener for the player buttons and for both PlaylistAdapter
 * listeners, which is why refreshList hands this activity to the adapter three times; the adapter
 * calls onItemClick with a track index and onCreateItemContextMenu with a row position.
 */
public class Audio235623 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	//region Fields
	private static final String PREFERENCES_NAME = "com.example.musicapp.AudioActivity";
	/**
	 * Key for the first fully visible list row, written by savePlaylistState on pause and on
	 * refresh, and read back by refreshList to scroll the list to that row.
	 */
	private static final String LIST_INDEX = "listIndex";
	/**
	 * Holds Playlist.RepeatMode.name(); getRepeatMode parses it back with valueOf, so a stored
	 * string that is not an enum constant name makes valueOf throw.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Stores the Playlist.ShuffleMode name, written by setShuffleMode and parsed back by
	 * getShuffleMode.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Written together with PLAYER_STATE by savePlaylistState from the playlist's current index
	 * and player state.
	 */
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";
	/**
	 * The keys from here to STATUS_TEXT name values that onSaveInstanceState puts in the bundle
	 * and onCreate reads back, so each key must be the same string in both places for its value to
	 * survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_AFTER_REFRESH = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BAD7_HTML = "LastBad7Html";
	/**
	 * Bundle key for trackInfoItem, the track whose metadata was being fetched; when onCreate
	 * finds it, the playlist is requested with a maximum age of 0.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String BACK_HOME = "fromNotification";
	/**
	 * Extras on AudioService intents: the index of the track to play and a player type, which is 0
	 * wherever this class sets it.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.example.musicapp.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.example.musicapp.extra.PLAYER_TYPE";
	/**
	 * Carries a track URL to AudioCacheService and FileDownloader intents for downloads, deletes
	 * and cancels.
	 */
	private static final String EXTRA_FROM_URI = "com.example.audioapp.extra.FROM_URI";
	private static final String PLAYLIST_EXTRA_FILENAME = "com.example.musicapp.PlaylistManager.extra.FILENAME";
	/**
	 * File the playlist manager loads, saves and saves again after expanding; loadPlaylist,
	 * savePlaylist and expandPlaylist pass it under PLAYLIST_EXTRA_FILENAME, and the
	 * download-and-play menu passes it to createLoadIntent.
	 */
	private static final String PLAYLIST_FILENAME = "Audio235623_playlist.json";
	/**
	 * Builder path for the playlists built here, and the asset folder used for a track's metadata
	 * lookup while no playlist is loaded.
	 */
	private static final String PLAYLIST_PATH = "Audio235623/playlist_718537_408968_235623";
	/**
	 * Maximum age in milliseconds, 86400000 ms being one day, sent with LOAD requests from
	 * onCreate and onRestart; onCreate sends 0 instead when it is restoring a track-info dialog or
	 * fetch.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
	/**
	 * Context menu group ids; each menu item's item id is the track position, so
	 * onContextItemSelected reads the group for the action and the item id for the track.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_AGAIN = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET_PROGRESS = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;
	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request codes for the storage permission request; requestSoundPermission and
	 * onRequestPermissionsResult both map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM, and the same value sits in pendingPermissionRequest while
	 * dialogs are open.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean defaultEnabled = true;
	/**
	 * One static checker shared by every instance of this screen, used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy, so it is null until
	 * the first connection arrives; code below guards it directly or through isPlayingCurrent.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from the cache connection's onServiceConnected until onStop unbinds or the service
	 * disconnects; onStart binds again only while it is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * Bound AudioCacheService; menu actions and CacheSyncTask call it directly when it is present
	 * and fall back to startService intents otherwise.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once when the track-info dialog is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved across recreation and restored by a posted
	 * scrollTo in onPrepareDialog; each new dialog content resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track-info dialog; showTrackInfo or the metadata listener fills all six
	 * fields before calling showDialog, and they go into the saved state so a recreated dialog
	 * shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata fetch is running; set before the progress dialog is shown, and cleared
	 * when a result arrives, the fetch fails or the progress dialog is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata or stream-info task; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask loadTask;
	/**
	 * Compared with a live stream's URL by isNewBadHtml; when they are equal, no stream-info fetch
	 * is started and the dialog shows empty stream info.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resources; it
	 * decides whether onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service connects or the list refreshes;
	 * onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedState;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item from the options menu, or null before the menu exists or when the menu has no
	 * refresh item; showRefreshMenu and hideRefreshMenu put the progress view on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can show the spinner once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
	 * handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist; it is replaced by the service's playlist when the two match on
	 * connection, and by the manager's playlist on LOADED and EXPANDED broadcasts.
	 */
	private Playlist playlist;
	private AudioCacheApi pendingAction;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index of this class in the activity_000_classes array, or -1 when the class is not listed;
	 * share messages use it to get the screen title when a track gives no text.
	 */
	int activityIndex = -1;
	/**
	 * Sound request type and track position waiting on a permission step; -1 in either field means
	 * nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Player type read from podcast preferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Colours for active and inactive player controls; applyToolbarColors replaces both from the
	 * toolbar theme or the toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceStarted is set as soon as bindService is called, and serviceBound only once the
	 * connection arrives; onStop unbinds if either is set, and onStart binds only when both are
	 * false, so a bind in flight is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Menu switches checked when the context and options menus are built and when their items are
	 * chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean titleVisible = false;
	/**
	 * Created on the thread that constructs the activity; used to post dialog changes from task
	 * callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AUTOPLAY_TRACK intent extra, or -1; it is played once the service is
	 * available and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	//endregion

	private static String getAnalyticsEventName() {
		// Builds the analytics event name from the activity type: "Audio" lowercased plus "_event"
		// gives "audio_event".
		return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio235623_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared static ParentChecker whether the parent screen can be reached, passing
	 * "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The same array that onCreate searches to compute activityIndex.
	 */
	@Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Maps a RingtoneManager sound type to its display name for error toasts; any other type
	 * throws IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Runs its checks in a fixed order, and each failed check ends with a toast: storage mounted,
	 * playlist present, position valid, not a live stream, and for ringtones a phone radio. For
	 * example, setting a live stream as alarm stops at the live-stream check, and a ringtone on a
	 * device without telephony stops at the check after it. Only when all checks pass does
	 * SetRingtoneService start, with the item, the playlist's asset folder and the type.
	 */
	private void setAsRingtone(int position, int type) {
		if (! (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// Only the ringtone type needs voice telephony; notification and alarm sounds pass
				// this check on any device.
				if ((! hasVoiceTelephony()) && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The service does the work; its RINGTONE_SET and ERROR broadcasts come back
				// through SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.example.musicapp.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.example.musicapp.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
				intent.putExtra("com.example.musicapp.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the long-press menu for one row, and every item gets the row position as its item id.
	 * Nothing is added when there is no playlist or the position is out of range. A null item gets
	 * the generic title and no track-info entry. The ringtone entry also needs voice telephony,
	 * matching the check in setAsRingtone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem file = playlist.getItem(position);

				if (file != null) {
					menu.setHeaderTitle(file.title);
					menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled && hasVoiceTelephony()) {
					menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}

				if (notificationMenuEnabled) {
					menu.add(CONTEXT_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled) {
					menu.add(CONTEXT_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {
					menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Returns a "listening to" message for an AudioItem.
	 * The description is the title, followed by album, artist and year in
	 * parentheses when available, and the URL for items that have one to share:
	 * 	[TITLE] ([ALBUM], [ARTIST], [YEAR]) [URL]
	 * Without a title, the URL alone is used.
	 */
	private String describeTrack(AudioItem item) {
		// Stays empty when the item is null or has neither title nor URL; the method then returns
		// an empty string, and callers use the screen title instead.
		String trackDescription = "";
		
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				// Present parts are joined with ", ". Example: title "Song", no album, artist
				// "Band" and year "1999" give "Song (Band, 1999)"; a title alone gives "Song"
				// without parentheses.
				if (hasAlbum || hasArtist || hasYear) {
	    			title = title + " (";
	    			if (hasAlbum) {
	    				title = title + album;
	    				if (hasArtist) {
	    					title = title + ", " + artist;
	    				}
	    				if (hasYear) {
	    					title = title + ", " + year;
	    				}
	    			} else if (hasArtist) {
	    				title = title + artist;
	    				if (hasYear) {
	    					title = title + ", " + year;
	    				}
	    			} else if (hasYear) {
	    				title = title + year;
	    			}
	    			title = title + ")";
				}
                // The URL is added only when the item reports it as shareable, after a single
                // space.
                if (item.hasShareableUrl()) {
                	if (title.length() > 0) {
                		title += " ";
                	}
                	title += item.url;
                }
                trackDescription = title;
			} else {
				String url = item.url;
				
				if (url != null && url.length() > 0) {
					trackDescription = item.url;
				}
			}
		}
		
		// A non-empty description is wrapped in the listening_to string resource.
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	/**
	 * Builds the screen in this order: controls, list, activityIndex, restored state, then the
	 * playlist. The playlist is either requested from the playlist manager, whose answer arrives
	 * later as a broadcast, or built here from resources and shown at once. Services are bound
	 * only in onStart, so audioService is still null throughout this method.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Local broadcast manager used for all three receivers registered in onStart.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio235623_activity_title);

        // Show the playback controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the control bar in place of the stub; with NO_ID the inflated root keeps the id
        // from its own layout. The stub is hidden if inflation returns nothing.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View playerLayout = viewStub.inflate();
            if (playerLayout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

		// Cached in fields because updatePlayPauseButtons toggles their visibility; the null
		// checks let a layout without these buttons still work.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		// Hook up button presses to the appropriate event handler.
		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(this);
		}
		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}

		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			btnShuffle.setOnClickListener(this);
		}
		ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			btnRepeat.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because it is used without a null check.
		this.recycler = (RecyclerView) findViewById(R.id.recycler);
		this.recycler.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);

		// Finds this class in activity_000_classes by comparing the full class name with the
		// package name, a dot and each entry; for package "p", the entry "Audio235623" matches
		// class "p.Audio235623". The loop stops at the first match, and the index stays -1 when
		// nothing matches.
		if (this.activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			this.activityIndex = -1;

			final int length = classNames.length;
			for (int i = 0; i < length; i ++) {
				if (className.equals(prefix + classNames[i])) {
					this.activityIndex = i;
					break;
				}
			}
		}

        boolean refreshPlaylist = false;
		// A restored bundle means the screen was recreated. If a metadata fetch was running or the
		// info dialog was showing, refreshPlaylist is set, so the playlist below is requested with
		// a maximum age of 0.
		if (savedInstanceState != null) {
			// Restore the state 
			this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.lastBadHtml = savedInstanceState.getString(BAD7_HTML);
			this.trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			refreshPlaylist = (this.trackInfoItem != null);
			if (this.showingTrackInfo) {
				refreshPlaylist = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			// The last title text is shown again at once, so the bar does not sit empty until the
			// service reports.
			this.statusText = savedInstanceState.getString(STATUS_TEXT);
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_AFTER_REFRESH);
			this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start playing once the service and list are ready; -1 when the
			// extra is absent.
			this.autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(BACK_HOME, false);
		}

		autoPlayPending = false;

		// The manager is already loading, so no new request is sent and its broadcast will deliver
		// the playlist. On a fresh start the refresh action is enabled for expandable playlists,
		// and while the manager expands, the spinner is shown or remembered until the menu exists.
		if (Audio235623_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio235623_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		} else {
			// No load is running. An expandable playlist is requested from the manager; any other
			// playlist is built from the four parallel resource arrays of files, titles,
			// descriptions and types and shown at once.
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				loadPlaylist(((this.showingTrackInfo) || (refreshPlaylist)) ? 0 : PLAYLIST_MAX_AGE_MILLIS);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = PLAYLIST_PATH;
				builder.source = Playlist.Builder.Source.RESOURCES;
				
				Resources res = getResources();
				builder.setTracks(res.getStringArray(R.array.Audio235623_track_files),
				               res.getStringArray(R.array.Audio235623_track_titles),
				               res.getStringArray(R.array.Audio235623_track_descriptions),
				               res.getStringArray(R.array.Audio235623_track_types));
				builder.type = Playlist.Type.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				// The builder takes the stored shuffle and repeat modes, so the resource playlist
				// starts in the user's last modes.
				playlist = builder.build();

				// refreshList creates the adapter; its autoplay step is skipped because
				// audioService is not bound yet, and autoplay happens on connection instead.
				refreshList();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation of the default display at creation time.
        if (display != null) {
            this.rotation = display.getRotation();
        }

		// This will initialize all the colors that need to match the toolbar but are not
		// associated with toolbar buttons
		applyToolbarColors(-1);
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume()
	{
		super.onResume();
		return;
	}

	/**
	 * Saves everything that onCreate reads back. The dialog scroll offset is read from the live
	 * view only while the dialog is showing; otherwise the key is left out and onCreate falls back
	 * to 0.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		if (this.trackInfoItem != null) {
			// Only a running fetch is saved, so a recreated screen can see which track's metadata
			// was being fetched.
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, this.trackInfoItem);
		}
		savedInstanceState.putString(BAD7_HTML, this.lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_AFTER_REFRESH, this.startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, this.statusText);
	}

	/**
	 * Binds the player and cache services and registers three local receivers; onStop reverses
	 * each step. The service connections arrive later on the main thread, so refreshPlayerUi at
	 * the end sees audioService only if it is still set from an earlier connection.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);

		// Sends the START action with player type 0, and BIND_AUTO_CREATE creates the service if
		// needed. serviceStarted is set before the connection returns, so a second onStart does
		// not bind again.
		if ((! this.serviceBound) && (! this.serviceStarted)) {
			this.serviceStarted = true;
			Intent intent = new Intent("com.example.musicapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately; its connection callback switches cache files and
		// starts CacheSyncTask.
		if (! this.cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so no receiver is registered twice.
		if (this.audioReceiver == null) {
			// Player broadcasts handled by AudioServiceReceiver: state, now-playing text,
			// position, track change and errors.
			IntentFilter filter = new IntentFilter("com.example.musicapp.broadcast.STATE_CHANGED");
			filter.addAction("com.example.musicapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.musicapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.musicapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.musicapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.musicapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.musicapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Answers to the LOAD, SAVE and EXPAND requests sent to Audio235623_PlaylistManager.
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.musicapp.Audio235623.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Static forwarder that lets other code reach this activity's showTrackInfo with a result.
	 */
	static void showTrackInfo(Audio235623 activity, AudioItem item, TruncatedHtml result) {
		activity.showTrackInfo(item, result);
	}

	/**
	 * Static accessors that clear or reset a given activity's track-info fields.
	 */
	static void clearLoadTask(Audio235623 activity) {
		activity.loadTask = null;
	}

	static void clearTrackInfoItem(Audio235623 activity) {
		activity.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Audio235623 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Receives stream info from ShoutcastInfoTask, or ShoutcastInfo.empty() when no fetch ran. The
	 * fetch state is cleared at once, while the dialog work is posted to the main handler. Artist,
	 * album and year are blanked, so values from an earlier file-metadata dialog do not show for a
	 * stream.
	 */
	private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		this.trackInfoItem = null;
		this.loadTask = null;
		final AudioItem trackItem = item;
		final ShoutcastInfo shoutcastInfo = info;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						String shoutcastText = "";
						// The info is compared by reference with ShoutcastInfo.empty(). With a
						// song title, the dialog title becomes the track title, two line
						// separators and the song title; for track "Radio" and song "Tune" that is
						// "Radio", a blank line, then "Tune".
						if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
							// We have track info...
							String newLine = System.getProperty("line.separator");

							if (shoutcastInfo.getSongTitle().length() > 0) {
								trackInfoTitle = trackItem.title + newLine + newLine +
		                           		         shoutcastInfo.getSongTitle();
							} else {
								trackInfoTitle = trackItem.title;
							}

							// status: on or off, #listeners: [number], [number], [number+] max
                        	String statusText = shoutcastInfo.streamStatus != 0 ?
					                            getString(R.string.metadata_status_online) :
					                            getString(R.string.metadata_status_offline);
                        	// Builds five lines: online or offline from streamStatus (any non-zero
                        	// value counts as online), current and unique listeners, peak
                        	// listeners, maximum listeners and bitrate.
                        	shoutcastText = statusText + newLine +
                        		            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                        		            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
 	                		                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						} else {
							trackInfoTitle = trackItem.title;
						}
						trackInfoShoutcast = shoutcastText;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;
                        showingTrackInfo = true;

						// showDialog runs onPrepareDialog, which fills the dialog from the fields
						// just set.
						showDialog(DIALOG_TRACK_INFO);

						isNewBadHtml(trackItem.url);
					}
				});
		}
		return;
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The item id carries the row position set by onCreateItemContextMenu, and an id of -1 is
	 * passed to the superclass. Every group case that does not return falls out of the switch and
	 * still reports the item as handled.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		// Track info only records the item and opens the progress dialog; onPrepareDialog for that
		// dialog starts the actual fetch.
		if (group == CONTEXT_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					trackInfoItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		Intent intent = null;
		switch (group) {
			// Sound actions first need the system write-settings permission. Without it the user
			// is sent to the settings screen, and onActivityResult resumes the chain with
			// requestSoundPermission.
			case CONTEXT_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, position);
					}
					return true;
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String trackDescription = describeTrack(audioItem);
							
							// A track with no describable text is shared as "listening to" this
							// screen's title.
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
							}
							
			                intent = new Intent(android.content.Intent.ACTION_SEND);
			                intent.setType("text/plain");
					        intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
				        startActivity(intent);
				        return true;
					}
				}
				break;
			// Builds a PLAY intent for the chosen track, wraps it in a PendingIntent and gives it
			// to the cache service, so playback starts when the download completes. Live streams
			// and items that are not cacheable are ignored.
			case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						// Fresh request codes from IdGenerator keep each PendingIntent distinct,
						// since the system does not tell PendingIntents apart by their extras.
						int requestCode = IdGenerator.nextId();
						String title = currentItem.title;

						// The download was requested by the user, so playback starts when it is done.
						Intent audioIntent = new Intent("com.example.musicapp.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra(EXTRA_TRACK_INDEX, position);
						audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (playlist != null) {
							audioIntent.putExtra("com.example.musicapp.extra.PLAYLIST_ID", playlist.id);
						}
						// The service needs the broadcast prefix of the playlist manager
						// so it can register a receiver.
						audioIntent.putExtra("com.example.musicapp.extra.PLAYLIST_MANAGER_PREFIX",
								Audio235623_PlaylistManager.getActionPrefix());

						if (title != null && ! title.isEmpty()) {
							audioIntent.putExtra("com.example.musicapp.extra.TITLE", title);
						}

						// The service also gets a PendingIntent that reloads the playlist file
						// through the playlist manager.
						Intent playlistIntent = Audio235623_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						audioIntent.putExtra("com.example.musicapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));

						// Create a PendingIntent representing the service.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

						if (pendingIntent != null) {
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
							// the service.
							if (this.cacheService != null) {
								this.cacheService.download(currentItem.url, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, currentItem.url);
								downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Plain download without playback: downloadNow on a bound service, otherwise a
			// DOWNLOAD intent with AUTOPLAY false.
			case CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null && currentItem.isCacheable() && ! currentItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadNow(currentItem.url);
							return true;
						}
						intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, currentItem.url);
						intent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case CONTEXT_GROUP_CANCEL_DOWNLOAD:
				// Cancel a queued or running download
				if (playlist != null && cacheService != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						String location = currentItem.url;
						
						// Only a QUEUED or DOWNLOADING entry is cancelled. The cancel intent to
						// FileDownloader carries the URL, the current time and the cache file now
						// in use.
						if (cacheService.cacheMap != null && location != null && location.length() > 0) {
					    	CacheItem.Status status = cacheService.cacheMap.getStatus(location);
					    	if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
					    		Intent cancelIntent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra(EXTRA_FROM_URI, location);
                                cancelIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
					    	}
						}
					}
				}
				break;
			// Both play entries restart the track at that position through playTrackAt.
			case CONTEXT_GROUP_PLAY:
			case CONTEXT_GROUP_PLAY_AGAIN:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_GROUP_PAUSE:
				// Pause and stop act only when this row is the service's current track in a
				// matching playlist; for any other row the case breaks out and the method still
				// returns true.
				if (this.audioService != null && playlist != null) {
					boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position));
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case CONTEXT_GROUP_STOP:
				if (this.audioService != null && playlist != null) {
					boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position));
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			// Clears saved progress for the row. For the track now playing, the player also seeks
			// to 0; for any other row only the cache entry is updated, which needs a bound cache
			// service. The list is then redrawn to show the new progress.
			case CONTEXT_GROUP_RESET_PROGRESS:
				if (this.audioService != null && playlist != null) {
					boolean modified = false;
					boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position));
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.updateProgress(playlist.getUrl(position), 0);
						}
						modified = true;
					} else {
						if (this.cacheService != null) {
							this.cacheService.updateProgress(playlist.getUrl(position), 0);
							modified = true;
						}
					}
					if (modified) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case CONTEXT_GROUP_DELETE:
				// Delete item from the cache
				if (playlist != null) {
					// Deletes the cached file through the bound service, or through a DELETE
					// intent when the service is not bound.
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(currentItem.url);
							return true;
						}
						intent = new Intent("com.example.audioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, currentItem.url);
						startService(intent);
						return true;
					}
				}
				break;
			// Unknown groups go to the superclass; the known groups end at the return true below.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	// Create the controller class for the service
	private ServiceConnection playerConnection = new ServiceConnection() {
			// Takes the service from the LocalBinder's serviceReference, updates the UI, then
			// settles on one playlist. If the service already has a non-empty playlist that
			// matches this one, the screen adopts the service's object so both share the current
			// index; if the service has none, it gets this screen's playlist. A non-matching
			// service playlist is left alone. Finally a pending autoplay runs, with the intent's
			// track taking priority over track 0.
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
				serviceBound = true;

				// Adjust the UI
				refreshPlayerUi();

				// A paused service on this playlist blinks the elapsed time, just as
				// AudioServiceReceiver does on a Paused broadcast.
				if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.State.Paused) {
					startTitleBlink();
				}

				// Set up the playlist
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {							
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
				
				updateModeIndicators();
				return;
			}

			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			public void onServiceDisconnected(ComponentName componentName)
			{
				serviceBound = false;
			}
		};

	// Create the controller class for the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
			// Makes "audio_cache.dat" the cache service's current file, merges this screen's own
			// cache file into it, then starts CacheSyncTask. When a different, non-empty file name
			// is loaded, its map is registered and saved under that name before the service
			// switches away from it.
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
				cacheServiceBound = true;
				final String cacheFile = "audio_cache.dat";
				if (cacheFile.length() > 0) {
					if (cacheService.cacheMap != null) {
						// We have a cache already; switch to the current file if it isn't loaded.
						if (! cacheFile.equals(cacheService.currentFilename)) {
							if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
								cacheService.switchToFile(cacheFile, true);
							} else {
								AudioCacheService.registerMap(cacheService.currentFilename, cacheService.cacheMap);
								cacheService.saveCache(cacheService.currentFilename);
								cacheService.switchToFile(cacheFile, false);
							}
						}
					} else {
						// No cache file loaded. Just switch to the new version.
						cacheService.switchToFile(cacheFile, false);
					}
				}

				final String filename = "Audio235623_cache.dat";
				// Merge this activity's cache file into the current one.
				if (filename.length() > 0) {
					// The merge runs only when this screen's cache file is not marked as not found
					// and is not already the current file; AudioCacheLoader gets MERGE_AND_DELETE
					// set to true.
					if (! AudioCacheService.isNotFound(cacheService, filename)) {
						if (! filename.equals(cacheService.currentFilename)) {
	    					Intent intent = new Intent(cacheService, AudioCacheLoader.class);
			    			intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
			    			intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
			    			cacheService.startService(intent);
						}
					}
				}
				// The task reads this activity's fields in the background, so its activity field
				// is set before execute.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio235623.this;
				cacheSyncTask.execute();
				return;
			}

			public void onServiceDisconnected(ComponentName componentName)
			{
				// pendingAction is dropped along with the connection.
				cacheServiceBound = false;
				pendingAction = null;
			}
		};

	/**
	 * Each tick applies the current titleVisible value to the elapsed-time view and then flips it.
	 * Starting from false, the first tick hides the view, the second shows it, and so on.
	 * stopTitleBlink makes the view visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
	       public void run() {
	    	   if (timeCurrentView != null) {
	    		   int visibility = titleVisible ? View.VISIBLE : View.INVISIBLE;
	    		   timeCurrentView.setVisibility(visibility);
	    		   titleVisible = ! titleVisible;
	    	   }
	       }
	    });

	/**
	 * Refreshes the seek bar and elapsed time from the service, and reposts itself after 1000 ms
	 * while the service is playing; once playback stops, it stops reposting. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving, stops the
	 * sync task, unbinds both services, unregisters the three receivers, and drops cached views so
	 * they are looked up again. hideRefreshMenu also clears startProgressWhenReady.
	 */
	@Override protected void onStop()
	{
		super.onStop();
		if (this.playlistExpandable) {
			boolean isSaving = Audio235623_PlaylistManager.isSaving(this);
			if (! isSaving) {
				savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinds when a bind was started, even if the connection never arrived; both flags are
		// cleared so onStart binds again.
		if (this.serviceBound || this.serviceStarted) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceStarted = false;
		}
		if (this.cacheServiceBound) {
			unbindService(cacheConnection);
			this.cacheServiceBound = false;
		}
		
		if (this.audioReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		
		if (this.ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshMenu();
		return;
	}

	/**
	 * Creates the managed dialogs. The track-info dialog keeps its inflated view in trackInfoView
	 * for onPrepareDialog, and closing it with OK or cancel clears showingTrackInfo so it is not
	 * reopened after recreation. Cancelling the progress dialog cancels the running fetch and
	 * forgets its item.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
				                                             setTitle(R.string.track_info_dialog_title).
		                                                     setView(this.trackInfoView).
		                                                     setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                                                     	public void onClick(DialogInterface dialog, int which) {
		                                                     		showingTrackInfo = false;
		                                                     	}
		                                                     }).
		    			                                     setOnCancelListener(new DialogInterface.OnCancelListener() {
								                                public void onCancel(DialogInterface dialog) {
							                                		showingTrackInfo = false;
							                                	}
								                             }).
								                            create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
			    progress.setIndeterminate(true);
			    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
								                public void onCancel(DialogInterface dialog) {
			                    					if (loadTask != null)
			        								{
			                    						loadTask.cancel(true);
			            								loadTask = null;
			            								trackInfoItem = null;
			            								removeDialog(DIALOG_GETTING_TRACK_INFO);
			        								}
								                }
								             });
			    dialog = progress;
			    break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Fills or starts each dialog just before it shows. For track info, each section is shown only
	 * when its text is non-empty. For the progress dialog, the metadata fetch starts here, so each
	 * time the dialog is prepared a new fetch begins.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String trackTitle;
						// An empty or null title shows the track_has_no_title string.
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							trackTitle = this.trackInfoTitle;
						} else {
							trackTitle = getString(R.string.track_has_no_title);
						}
						textView.setText(trackTitle);
					}
					
					// Show artist if we have it.
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					// Each section is a heading, a divider line and a text, and all three are
					// shown or hidden together; the same pattern repeats for album, year, stream
					// info and description.
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);											
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);											
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);											
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);											
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					// Show album if we have it.
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);											
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);											
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);											
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);											
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					// Show year if we have it.
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);											
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);											
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);											
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);											
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					
					// Show shoutcast info
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);											
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);											
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);											
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);											
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Show description
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);											
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);											
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the new text is laid out; it is restored only when a
							// description is shown.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
						                            public void run() {
						                               scrollView.scrollTo(0, trackInfoScrollY);
						                            }
						                        });
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);											
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);											
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}			}

				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Chooses the fetch by track kind: live streams query stream info, assets read
				// metadata from the packaged file, and other tracks read metadata from the remote
				// URL. Each path with an item is set up to end in the track-info dialog, through a
				// listener or a posted fallback.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Is the page identical to the "bad data" page from last time?
						if (isNewBadHtml(audioItem.url)) {
							// No: maybe we can get metadata from there...
							this.trackInfoItem = audioItem;
							ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
								@Override
								public void onShoutcastInfo(ShoutcastInfo info) {
									showTrackInfo(audioItem, info);
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(shoutcastListener);
							this.loadTask = task;
							task.execute(new String[] { audioItem.url });
						} else {
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					} else {
						this.trackInfoItem = audioItem;
						MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(String title, String album, String artist, String year) {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								loadTask = null;
								trackInfoItem = null;
								// The file's own title is used when non-empty, otherwise the
								// playlist title. Stream info is blanked, and the description
								// comes from the playlist.
								trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						// Local file - get metadata locally. This should be fast, normally.
						if (audioItem.isAsset()) {
							// Opens the asset with AssetManager.openFd; a missing asset, or one
							// stored compressed, throws IOException, which is handled below by
							// showing the dialog without metadata.
							AssetMetadataTask task = new AssetMetadataTask(metadataListener);
							loadTask = task;
							try {
								String fileName = audioItem.url;
								String assetFolder = playlist != null ? playlist.assetFolder : PLAYLIST_PATH;
								// Asset paths are prefixed with the playlist's asset folder when
								// one is set, or with the screen's own folder while the playlist
								// still loads. Folder "music" and URL "a.mp3" open "music/a.mp3".
								if (assetFolder != null && ! "".equals(assetFolder)) {
									fileName = assetFolder + "/" + fileName;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
							} catch (IOException e) {
								e.printStackTrace();
								loadTask = null;
								this.trackInfoItem = null;
								// The fallback is posted, so the dialog changes run after this
								// prepare call returns.
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(audioItem, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteMetadataTask task = new RemoteMetadataTask(metadataListener);
							loadTask = task;
							task.execute(new String[] { audioItem.url });
						}
					}
				} else {
					// There is no item to fetch for, so the progress dialog is removed once this
					// prepare call returns.
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
	 * it afterwards. An empty playlist built here carries the path, type, modes and owner to the
	 * manager through its static setPlaylist. The answer arrives as PLAYLIST_EXPANDED, or as ERROR
	 * with ERROR_EXPANDING, and both hide the spinner started here.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.example.musicapp.Audio235623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio235623_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = PLAYLIST_PATH;
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio235623_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio235623_track_files);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio235623_track_titles);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio235623_track_descriptions);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio235623_track_types);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
	}

	/**
	 * Points the adapter at the current playlist, creating the adapter on the first call, scrolls
	 * to the saved row, and runs a pending autoplay. Autoplay needs the service and plays when the
	 * player is stopped, or paused on another playlist. Example: autoPlayTrack 3 with the player
	 * paused on this same playlist plays nothing, but is still reset to -1.
	 */
	private void refreshList()
	{
		if (this.recycler == null) {
			return;
		}
		
		if (this.recycler.getAdapter() == null) {
			// The activity is passed as the adapter's click and context-menu listeners.
			this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

        // This is the activity-private preferences store written by savePlaylistState, not the one
        // returned by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
            	layoutManager.scrollToPosition(scrollIndex);
            }
        }

		if (playlist != null && audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (autoPlayPending) {
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
						playTrackAt(0);
					}
				} else {
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shared store for the repeat and shuffle modes, named by PREFERENCES_NAME.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(Audio235623.PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode and defaults to OFF when nothing is stored. Enum.valueOf never returns
	 * null, so the fallbacks to the playlist, the service and OFF apply only if getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
        if (prefs != null) {
	        repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
        	if (playlist != null) {
        		repeatMode = playlist.repeatMode;
        	} else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
        	} else {
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
		}
        return repeatMode;
	}

	/**
	 * Works like getRepeatMode, but for the shuffle mode and with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
        if (prefs != null) {
	        shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
        	if (playlist != null) {
        		shuffleMode = playlist.shuffleMode;
        	} else if (audioService != null) {
        		shuffleMode = audioService.getShuffleMode();
        	} else {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
		}
        return shuffleMode;
	}
	
	/**
	 * Sequential mode shows the shuffle icon in the inactive colour; shuffle mode keeps the
	 * current icon and tints it with the active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int color;
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.inactiveColor;
				break;
			case SHUFFLE:
				color = this.activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.inactiveColor;			
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to both playlists, updates the icon, stores the mode and shows the message
	 * when one is given. When shuffling, the service's playlist copies this screen's shuffle order
	 * so both play the same order. If this screen has no order, or the service playlist has items
	 * and the order's length differs, the service playlist shuffles itself instead. Example: 12
	 * service items and a 12-entry order are copied; 12 items and a 10-entry order are not.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist servicePlaylist = null;
		
		if (this.playlist != null) {
        	this.playlist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		this.playlist.shuffle();
        	}
		}
        
        if (audioService != null) {
        	servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		boolean filledShuffleArray = false;
        		if (playlist != null && this.playlist != null && this.playlist.shuffleOrder != null) {
        			if (! (servicePlaylist.items != null && servicePlaylist.items.size() != 0 && this.playlist.shuffleOrder.size() != servicePlaylist.items.size())) {
        				servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
        				filledShuffleArray = true;
        			}
        		}
        		if (! filledShuffleArray) {
        			servicePlaylist.shuffle();
        		}
        	}
        }
        
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
        	showToast(message);
        }
 	}
	
	/**
	 * Picks the icon and tint for each repeat mode. OFF shows the plain repeat icon in the
	 * inactive colour. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in
	 * the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int drawableId;
		int color;
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				color = this.inactiveColor;
				drawableId = R.drawable.ic_repeat_black_24dp;
				break;
			case ONE_TRACK:
				drawableId = R.drawable.ic_repeat_one_black_24dp;
				color = this.activeColor;
				break;
			case ALL_TRACKS:
				drawableId = R.drawable.ic_repeat_black_24dp;
				view.setImageDrawable(getResources().getDrawable(drawableId));
				view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				color = this.activeColor;
				view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			default:
				drawableId = R.drawable.ic_repeat_black_24dp;
				color = this.inactiveColor;
			}
			view.setImageDrawable(getResources().getDrawable(drawableId));
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Tells the service, updates this playlist, then updates the icon, stored preference and
	 * optional toast; the service is updated even when this screen has no playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The indicators follow the stored modes, not the playlists' own fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * An empty or null message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age. The result
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long ageMillis) {
        Intent intent = new Intent("com.example.musicapp.Audio235623.PlaylistManager.action.LOAD", null, this, Audio235623_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
		return;
	}

	/**
	 * The playlist is stored in the manager's static field before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.musicapp.Audio235623.PlaylistManager.action.SAVE", null, this, Audio235623_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio235623_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service is bound and its playlist matches this screen's; the player UI
	 * and the prev/next buttons act on the service only in that case.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
	 * reports -1, together with the playlist's state and current index.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
	        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (position == -1) {
	        	position = 0;
	        }

	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
		            editor.putInt(LIST_INDEX, position);
		            if (this.playlist != null) {
		            	// Remember the playback state and the current track
		            	editor.putString(PLAYER_STATE, this.playlist.playerState.name());
		            	editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
		            }
		            editor.commit();
	            }
	        }
		}
        return;
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. When the service has no
		// playlist, it simply receives the new one.
		if (this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.reset();
				Playlist ownPlaylist = this.playlist;
				boolean same = true;
				// The service's playlist counts as the same as this screen's when it is the same
				// object or all ten compared fields are equal; instanceof is false for null, so a
				// missing own playlist counts as different.
				if (ownPlaylist != current) {
					if (ownPlaylist instanceof Playlist) {
						if (!ObjectUtils.equal(current.title, ownPlaylist.title)
								|| !ObjectUtils.equal(current.id, ownPlaylist.id)
								|| !ObjectUtils.equal(current.type, ownPlaylist.type)
								|| !ObjectUtils.equal(current.assetFolder, ownPlaylist.assetFolder)
								|| !ObjectUtils.equal(current.shuffleMode, ownPlaylist.shuffleMode)
								|| !ObjectUtils.equal(current.source, ownPlaylist.source)
								|| !ObjectUtils.equal(current.repeatMode, ownPlaylist.repeatMode)
								|| !ObjectUtils.equal(current.version, ownPlaylist.version)
								|| !ObjectUtils.equal(current.items, ownPlaylist.items)
								|| !ObjectUtils.equal(current.shuffleOrder, ownPlaylist.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					// A differing service playlist that does not match the new one is left alone,
					// and the method returns without handing anything over.
					if (!current.matches(newPlaylist)) {
						return;
					}
					// Keeps the service's current index if it still points at the item being
					// played. Otherwise it looks for the playing item in the new list, first with
					// equals and then by URL ignoring case. Example: if the service plays "A.mp3"
					// and the new list has "a.mp3" at index 4, the index becomes 4; with no match
					// it stays -1 and the current index is left unset.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
						index = -1;
						AudioItem playingItem = this.audioService.getCurrentItem();
						if (playingItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (playingItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String url = playingItem.url;
								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the player's current state.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}
	
	/**
	 * Cancels a running metadata fetch and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override protected void onDestroy()
	{
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.trackInfoItem = null;

		this.audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Scroll position, player state and current track are stored each time the screen leaves the
	 * foreground.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		this.retainedState = false;
	}

	/**
	 * Rebuilds the player bar from the service. The bar is fully enabled only while the service
	 * plays this screen's playlist; otherwise it is reset to no track, blinking stops and the list
	 * is redrawn. The title comes from the service only when no title view is cached, no title is
	 * set, or the title reads no_track, so a title set by a broadcast is kept.
	 */
	void refreshPlayerUi()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlayingCurrent()) {
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					} else {
						this.seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTimeTotal(TimeFormatter.format(totalDuration));
					} else {
						setTimeTotal("0:00");
					}
					// Starts the once-a-second progressUpdater only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is set again on each refresh. A user drag seeks the service only
				// when it still plays this playlist, but the elapsed time follows the thumb either
				// way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		                if (fromUser && audioService != null) {
		                	if (isPlayingCurrent()) {
					            audioService.seekTo(progress);
		                	}
		                    setTimeCurrent(TimeFormatter.format(progress));
		                }
					}
		    
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller says playing and the
	 * service plays this screen's playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean amPlaying = (playing && isPlayingCurrent());

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (amPlaying) {
				this.playButton.setVisibility(View.GONE); // Hide the play button
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (amPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE); // Hide the pause button
			}
		}
	}

	/**
	 * Lazy lookup: the view is found on first use and then cached.
	 */
	private void setTimeCurrent(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
		return;
	}

	private void setTimeTotal(String time) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(time);
		}
		return;
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and compared with
	 * no_track by the player and receiver code.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
		return;
	}

	/**
	 * Zeroes the seek bar and the elapsed time.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * The running flag keeps a second call from posting the blink task twice.
	 */
	private void startTitleBlink() {
		if (this.titleBlinker != null) {
			BlinkTimer blinker = this.titleBlinker;
			if (! blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	/**
	 * Stops blinking only when the elapsed-time view has been looked up, and leaves that view
	 * visible.
	 */
	private void stopTitleBlink() {
		if (this.titleBlinker != null && this.timeCurrentView != null) {
			BlinkTimer blinker = this.titleBlinker;
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
		return;
	}
	
	/**
	 * True for a non-null URL that differs from lastBadHtml. For example, with lastBadHtml null
	 * any non-null URL is new, and a null URL is never new.
	 */
	private boolean isNewBadHtml(String url7ByteHtml) {
		return url7ByteHtml != null && ! url7ByteHtml.equals(this.lastBadHtml);
	}

	/**
	 * True when the cache service is bound and a file exists at the service's full path for this
	 * relative path; a null or empty path is never available.
	 */
	private boolean isCachedFileAvailable(String path) {
		return this.cacheService != null && path != null && path.length() > 0
				&& new File(this.cacheService.getFullPath(path)).exists();
	}

	/**
	 * A colour of -1 means take the foreground colour of the toolbar theme; if the theme attribute
	 * is missing, activeColor is left as it was. The inactive colour is derived from the active
	 * one through the theme, or equals the active colour when there is no theme. Play, pause,
	 * prev, next and the texts use the active colour; shuffle and repeat start inactive until the
	 * mode indicators recolour them.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeId));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no voice
	 * calls.
	 */
	private boolean hasVoiceTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending request, then asks the user to grant write-settings access. OK opens the
	 * system screen for this package with REQUEST_WRITE_SETTINGS; Cancel or dismissing the dialog
	 * clears the pending request.
	 */
	private void requestWriteSettings(final int requestType, final int requestTrack) {
		this.pendingPermissionRequest = requestType;
		this.pendingPermissionTrack = requestTrack;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Before API 23 there is no canWrite check, so it reports true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers the back key and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, 
			                          DialogInterface.OnClickListener clickListener, 
			                          DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).
				                                                                   setMessage(message).
		                                                                           setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		                                                                           
		builder.setOnCancelListener(cancelListener).
			    create().
			    show();
	}
	
	/**
	 * Second step of a sound request. Without storage permission, it asks the system, after an
	 * explanatory dialog when Android suggests one, and uses the request type as request code so
	 * onRequestPermissionsResult knows which sound to set. With permission, it sets the sound at
	 * once and clears the pending request.
	 */
	private void requestSoundPermission(final int requestType, final int requestTrack) {
		this.pendingPermissionRequest = requestType;
		this.pendingPermissionTrack = requestTrack;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	// Explain why the permission is needed before asking for it.
	        	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the pending request type as request code; that is the
								// requestType passed to this method unless it was cleared
								// meanwhile.
								ActivityCompat.requestPermissions(Audio235623.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
	        	showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
	        	return;
	        }

	        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
	        return;
		}
		
		switch (requestType) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				setAsRingtone(requestTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				setAsRingtone(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				setAsRingtone(requestTrack, RingtoneManager.TYPE_ALARM);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}
	
	/**
	 * Sets the sound for the pending track when the first result is granted; an empty result array
	 * means the request was cancelled. The pending request is cleared in every case.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
	                                                 String permissions[], 
                                                     int[] grantResults) {
        switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
				    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
				    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
				    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Handles the return from the system write-settings screen. If access is now granted and a
	 * request is pending, the storage permission step continues; otherwise the pending request is
	 * cleared.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
					requestSoundPermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * For expandable playlists, a manager status of EXPANDED starts another expansion, and SAVED
	 * reloads the saved file with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			
			PlaylistStatus status = Audio235623_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainedState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A backgroundColor of -1 leaves the control bar background unchanged. The foreground colour
	 * is always passed to applyToolbarColors, where -1 means use the theme.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}
	
	/**
	 * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
	 * shown now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (this.shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
	        this.refreshMenuItem = menu.findItem(R.id.refresh);
	        if (this.startProgressWhenReady) {
		        showRefreshMenu();
	        }
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * With no menu item yet, the request is remembered in startProgressWhenReady instead.
	 */
	private void showRefreshMenu() {
	    if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
	    	this.startProgressWhenReady = false;
	    } else {
	    	this.startProgressWhenReady = true;
	    }
		return;
	}
	
	/**
	 * Removes the spinner and forgets any remembered request.
	 */
	private void hideRefreshMenu() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.startProgressWhenReady = false;
		return;
	}
	
	/**
	 * Checks the submenu entries that match the stored modes: shuffle is on unless the mode is
	 * SEQUENTIAL, and repeat is off, single or all.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuView = menu.findItem(R.id.shuffle_mode);
        if (menuView != null) {
        	SubMenu subMenu = menuView.getSubMenu();
        	if (subMenu != null) {
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
        				      R.id.shuffle_mode_off :
        				      R.id.shuffle_mode_on);
        		
        		MenuItem menuItem = subMenu.findItem(itemId);
        		
                if (menuItem != null) {
                	menuItem.setChecked(true);
                }
        	}
        }

        menuView = menu.findItem(R.id.repeat_mode);
        if (menuView != null) {
        	SubMenu subMenu = menuView.getSubMenu();
        	if (subMenu != null) {
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		int itemId = R.id.repeat_mode_off;
        		
        		switch (repeatMode) {
        		case ONE_TRACK:
        			itemId = R.id.repeat_mode_single;
        			break;
        		case ALL_TRACKS:
        			itemId = R.id.repeat_mode_all;
        			break;
        		default:
        			break;
        		}
        		
        		MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                	menuItem.setChecked(true);
                }
        	}
        }

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Repeat choices need a playlist. Shuffle choices leave handled false, so they also reach
	 * super.onOptionsItemSelected.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    // Handle item selection
	    switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
	    // Saves the scroll position before asking the manager to rebuild the playlist.
	    case R.id.refresh:
	    	savePlaylistState();
	    	expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
	        handled = true;
	        break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Builds the share text from the service's now-playing text and shareable URL. With no
		// track in the service, it uses the current playlist item, and when both give nothing, the
		// screen title. Example: now playing "Song" with URL "u" gives the listening_to text for
		// "Song", a space and "u".
		case R.id.share:
			{
				String message = "";
	            if (audioService != null && audioService.hasTrack()) {
	            	String nowPlaying = audioService.getNowPlayingText();
	                if (nowPlaying != null &&
	                	nowPlaying.length() > 0 &&
	                	! nowPlaying.equals(getString(R.string.no_track))) {
	                	message = getString(R.string.listening_to, nowPlaying);
	                }
	                
	                AudioItem currentItem = audioService.getCurrentItem();
	                if (currentItem != null && currentItem.hasShareableUrl()) {
		                if (message.length() > 0) {
		                	message += " ";
		                }
		                
		                message += currentItem.url;
	                }
	            } else if (playlist != null &&
	            		   playlist.getCurrentIndex() != - 1) {
	            	message = describeTrack(playlist.getCurrentItem());
	            }

	            if (message.length() == 0) {
	            	message = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
	            }

            	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
			}
			break;
	    default:
	    }
	    
	    if (handled) {
	        return true;
	    } else {
		    return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Handles the player bar buttons. Play hands this playlist to the service and plays its
	 * current index. Prev and next go to the service when it plays this playlist; otherwise they
	 * only move this playlist's current index and redraw the list.
	 */
	@Override public void onClick(View view)
	{
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		switch (viewId) {
		case R.id.play:
			if (this.audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				// With no playlist, the index sent is 0.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		
		case R.id.pause:
			if (this.audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		
		case R.id.prev:
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.next:
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.Advance.MANUAL);
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.indicator_repeat:
			{
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
					
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
			break;
		
		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		}
	}

	/**
	 * Sets the playlist's current index, then plays only when the adapter's playlist has an item
	 * there and the service is bound. The cached title view is dropped so the next title is looked
	 * up again. If the connection has not arrived yet, the play intent is also used to bind, and
	 * the UI refresh waits for onServiceConnected.
	 */
	void playTrackAt(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        // The item is looked up in the adapter's playlist, which refreshList keeps pointed at this
        // screen's playlist.
        AudioItem trackToPlay = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (trackToPlay != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			this.trackTitleView = null;
			if (! this.serviceBound) {
				this.serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
        }
	}
	
	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override public void onItemClick(int trackIndex)
	{
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if (! "com.example.musicapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    	"com.example.musicapp.SetRingtoneService.ERROR".equals(action);
		    }
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED replace this screen's playlist
	 * with the manager's, apply the stored repeat and shuffle modes, sync the service and redraw.
	 * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if ("com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // Set up the playlist
		        boolean addPlaylist = true;
		        // && binds tighter than ||, so the direct setPlaylist below runs only when the
		        // service is bound and has no playlist or one matching this screen's. The test
		        // runs before this.playlist is replaced, so it compares against the old playlist.
		        if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {
		        	addPlaylist = false;
		        }

				// The stored modes replace whatever modes the loaded file held.
				Playlist.RepeatMode repeat = getRepeatMode();
		        Playlist.ShuffleMode shuffle = getShuffleMode();

		        Playlist loaded = Audio235623_PlaylistManager.getPlaylist();
		        if (loaded != null) {
			        Audio235623.this.playlist = loaded;
			        Audio235623.this.playlist.repeatMode = repeat; 
			        Audio235623.this.playlist.shuffleMode = shuffle;
			        syncServicePlaylist(Audio235623.this.playlist);
			        refreshList();
			        updateModeIndicators();
			        // The loaded playlist, with its modes applied, is written back through the
			        // manager.
			        savePlaylist();
			        if (addPlaylist) {
			        	audioService.setPlaylist(Audio235623.this.playlist);
			        	audioService.startPosition = 0;
			        }
			        // Redraws the player bar and resumes blinking if the service is paused on this
			        // playlist.
			        refreshPlayerUi();
			        if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.State.Paused) {
			        	startTitleBlink();
			        }
		        }
		        return;
		    }
		    // No saved file could be used, so the playlist is rebuilt from resources.
		    if ("com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        expandPlaylist();
		        return;
		    }
		    if ("com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		        // Set up the playlist
		        boolean addPlaylist = true;
		        // Same steps as LOADED, except that no save is sent here, since the expand request
		        // already asked for a save, and the refresh spinner is hidden even if the manager
		        // gave no playlist.
		        if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {
		        	addPlaylist = false;
		        }

				Playlist.RepeatMode repeat = getRepeatMode();
		        Playlist.ShuffleMode shuffle = getShuffleMode();

		        Playlist expanded = Audio235623_PlaylistManager.getPlaylist();
		        if (expanded != null) {
			        Audio235623.this.playlist = expanded;
			        Audio235623.this.playlist.repeatMode = repeat;
			        Audio235623.this.playlist.shuffleMode = shuffle;
			        syncServicePlaylist(Audio235623.this.playlist);
			        refreshList();
			        updateModeIndicators();
			        if (addPlaylist) {
			        	audioService.setPlaylist(Audio235623.this.playlist);
			        	audioService.startPosition = 0;
			        }
		        }

		        hideRefreshMenu();
		        return;
		    }
		    // Only the ERROR action passes this test; PLAYLIST_SAVED is received but changes
		    // nothing.
		    if (! "com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
		    		&& "com.example.musicapp.Audio235623.PlaylistManager.broadcast.ERROR".equals(action)) {
		        String statusCode = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.STATUS");
		        if (statusCode != null) {
			        // STATUS must name a PlaylistStatus, otherwise valueOf throws. Only an
			        // expansion error stops the spinner.
			        PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
			        switch (status) {
			        case ERROR_SAVING:
			        case ERROR_LOADING:
			        	break;
			        case ERROR_EXPANDING:
			        	hideRefreshMenu();
			        	break;
			        default:
			        	break;
			        }
		        }
		    }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) { }
	}

	/**
	 * Applies player broadcasts to the bar and the list, but only while the service plays this
	 * screen's playlist; broadcasts arriving at any other time are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

			boolean isPlaying = isPlayingCurrent();
	        if (! isPlaying) {
	        	return;
	        }

	        // The STATE extra must name an AudioService.State, since valueOf throws otherwise. The
	        // list is redrawn after every state change, so rows can show the new state.
	        if ("com.example.musicapp.broadcast.STATE_CHANGED".equals(action)) {
	            String state = intent.getStringExtra("com.example.musicapp.extra.STATE");
	            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
	            AudioService.State playerState = AudioService.State.valueOf(state);
	            
	            switch (playerState) {
	            // Preparing shows the pause button and a zeroed bar, with the service's
	            // now-playing text as title.
	            case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
    				stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;

	            // Stopped resets the bar and clears the title, unless the title already reads
	            // no_track.
	            case Stopped:
	                resetProgress();
	                updatePlayPauseButtons(false);
    				stopTitleBlink();
    				if (statusText != null && 
						! statusText.equals(getString(R.string.no_track))) { 
    					setTrackTitle("");
    				}
					break;				
					
				// Playing rebuilds the bar, which also restarts the progress updater.
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
    				stopTitleBlink();
					break;
					
	            // Paused shows the play button and blinks the elapsed time.
	            case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
	            default:
	                break;
	            }
	            
				RecyclerView.Adapter adapter = Audio235623.this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	            return;
	        } else if ("com.example.musicapp.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Position updates move the seek bar and the elapsed time, but only if the bar has
	        	// been looked up.
	        	if (seekBar == null) {
	        		return;
	        	}
	        	int position = intent.getIntExtra("com.example.musicapp.extra.SEEK_POSITION", 0);
	        	
        		seekBar.setProgress(position);
        		setTimeCurrent(TimeFormatter.format(position));
	        	return;
	        } else if ("com.example.musicapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            // Empty text becomes no_track; non-empty text is blanked when the player is
	            // stopped and the title shows something other than no_track, matching the Stopped
	            // case above.
	            String nowPlayingText = intent.getStringExtra("com.example.musicapp.extra.NOW_PLAYING_TEXT");
	            if (nowPlayingText == null || nowPlayingText.length() == 0) {
	                nowPlayingText = getString(R.string.no_track);
	            } else if (audioService != null &&
	                       audioService.getState() == AudioService.State.Stopped &&
	                       statusText != null &&
	                       ! statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
	            return;
	        } else if ("com.example.musicapp.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.example.musicapp.broadcast.ERROR".equals(action)) {
	            // Error text from the service replaces the track title.
	            String message = intent.getStringExtra("com.example.musicapp.extra.ERROR_MESSAGE");
	            if (message != null) {
	                setTrackTitle(message);
	            }
	        }
	    }
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; all work goes through this reference.
		 */
		Audio235623 activity;

		/**
		 * Walks every track of the playlist and corrects its cache entry, stopping early if
		 * cancelled. An entry marked available whose file is gone becomes unavailable. With the
		 * player bound, the task also starts queued downloads when connected and turns stale
		 * PLAYING or STREAMING entries into STOPPED. It also writes the live state of the track
		 * now playing. The result tells onPostExecute whether to redraw the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Cached files count as present only while external storage is mounted, read-only
				// included.
				String externalStorageState = Environment.getExternalStorageState();
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean downloadAllowed = ConnectivityChecker.isConnected();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (isCurrentPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						// An item from another playlist never counts as playing, because each use
						// below also requires isCurrentPlaylist.
						playingItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.url;
							boolean isPlayingTrack;
							if (playingItem != null && trackItem.url != null && playingItem.url != null) {
								// Tracks are matched by normalised URL, ignoring case.
								isPlayingTrack = AudioItem.normalizeUrl(trackItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(playingItem.url));
							} else {
								isPlayingTrack = false;
							}
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.available) {
									if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.cacheService.setAvailable(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setAvailable(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued downloads start now when a connection is available,
								// skipping live streams and items that are not cacheable.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.downloadNow(trackItem.url);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!isCurrentPlaylist || !isPlayingTrack)) {
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The playing track's entry gets STREAMING or PLAYING while the player
							// plays, and PAUSED while it is paused; in any other player state it
							// is left as it is.
							if (isCurrentPlaylist && isPlayingTrack) {
								CacheItem.Status status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.Status.STREAMING;
									} else {
										status = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									status = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setStatus(url, status);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player, only file availability is checked, as in the branch
					// above.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.url;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.available) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									activity.cacheService.setAvailable(url, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setAvailable(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boolean result read by onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
