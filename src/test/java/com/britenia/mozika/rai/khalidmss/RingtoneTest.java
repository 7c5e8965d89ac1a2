/*
 * Tests of setting a track as ringtone, notification or alarm sound from the player's context
 * menu. setUp mounts external storage, registers Media as the media provider, records the ringtone
 * service's RINGTONE_SET and ERROR broadcasts, and launches the activity. Tests pick menu groups
 * 1, 2 and 3 for ringtone, notification and alarm, each with a track position. They answer the
 * write-settings and storage permission flows, then check the default sound URI, the media row it
 * names and the copied bytes.
 */
package com.britenia.mozika.rai.khalidmss;

import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String FOLDER = "Audio235623/playlist_718537_408968_235623";
	private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/** The system's media store, as far as the app uses it: rows by id, their files readable. */
	public static class Media extends ContentProvider {
		/**
		 * Row ids are 1-based positions in this list: the first insert returns an id of 1, and
		 * row() subtracts 1. An id beyond the list throws IndexOutOfBoundsException.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		ContentValues row(Uri uri) {
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the row's _data path read-only, so reading a default sound URI returns the
			// bytes of the copied file.
			return ParcelFileDescriptor.open(new File(row(uri).getAsString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private final List<String> broadcasts = new ArrayList<>();
	private Application app;
	private Media media;
	private Audio235623 activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
		// Registered under the authority media, which the platform's media URIs use, so the app's
		// inserts and opens reach this instance.
		media = Robolectric.setupContentProvider(Media.class, "media");
		IntentFilter filter = new IntentFilter("com.example.musicapp.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.example.musicapp.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);
		activity = (Audio235623) Host.launch().get();
	}

	/** Hands the screen a playlist of tracks of one type, titled by their urls. */
	private void load(String type, String... urls) {
		String[] types = new String[urls.length];
		Arrays.fill(types, type);
		// The URLs serve as files, titles and descriptions at once, so the row titles checked
		// later are the URLs themselves.
		Playlist.Builder builder = new Playlist.Builder(app).setTracks(urls, urls, urls, types);
		builder.path = FOLDER;
		Audio235623_PlaylistManager.setPlaylist(builder.build());
		// The screen picks up the playlist through this broadcast; the pump lets that happen
		// before any item is picked.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		Host.pump();
	}

	private void canWrite(boolean allowed) {
		// Sets the WRITE_SETTINGS app op for this uid and package, with MODE_ERRORED standing for
		// denied access.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void pick(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		// No pump follows, so a test may queue several picks and pump once.
		activity.onContextItemSelected(item);
	}

	/** Clicks a button of the dialog that shows the message. */
	private void click(int message, int button) {
		// The latest dialog must be showing the expected message before the chosen button is
		// clicked.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		Host.pump();
	}

	private byte[] bytes(InputStream in) throws Exception {
		try (in) {
			return in.readAllBytes();
		}
	}

	private byte[] asset(String name) throws Exception {
		return bytes(app.getAssets().open(FOLDER + "/" + name));
	}

	/** The default sound of the type is the audio, copied into the folder and marked as that kind. */
	private void assertSet(int type, String title, byte[] audio, String folder, String flag) throws Exception {
		// The media row is found through the id at the end of the default sound URI.
		Uri uri = getActualDefaultRingtoneUri(app, type);
		ContentValues row = media.row(uri);
		assertEquals(getExternalStoragePublicDirectory(folder), new File(row.getAsString("_data")).getParentFile());
		assertEquals(title, row.getAsString("title"));
		assertTrue(row.getAsBoolean(flag));
		assertArrayEquals(audio, bytes(app.getContentResolver().openInputStream(uri)));
	}

	@Test
	public void setsEachSoundInItsOwnFolderAndSetting() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		pick(1, 0);
		pick(2, 1);
		pick(3, 2);
		// A single pump after three picks lets all three queued requests finish.
		Host.pump();
		assertSet(TYPE_RINGTONE, "Tone A", asset("tone_a.wav"), DIRECTORY_RINGTONES, "is_ringtone");
		assertSet(TYPE_NOTIFICATION, "Tone C", asset("tone_c.wav"), DIRECTORY_NOTIFICATIONS, "is_notification");
		assertSet(TYPE_ALARM, "Tone E", asset("tone_e.wav"), DIRECTORY_ALARMS, "is_alarm");

		byte[] tone = asset("tone_g.wav");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// The headers are sent with the body length even for 404, so both answers carry the
			// tone bytes and only the status tells them apart.
			x.sendResponseHeaders(x.getRequestURI().getPath().endsWith(".wav") ? 200 : 404, tone.length);
			x.getResponseBody().write(tone);
			x.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The URL track set as ringtone is downloaded. The 404 for the missing URL makes the
		// notification attempt fail, so Tone C remains the notification sound and an ERROR is
		// recorded.
		load("url", url + "g.wav", url + "missing");
		pick(1, 0);
		pick(2, 1);
		Host.pump();
		server.stop(0);
		assertSet(TYPE_RINGTONE, url + "g.wav", tone, DIRECTORY_RINGTONES, "is_ringtone");
		assertEquals("Tone C", media.row(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION)).getAsString("title"));
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), broadcasts);
	}

	@Test
	public void asksForWriteSettingsAccessFirst() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		// With the app op denied, picking the alarm first shows the request dialog. Its positive
		// button starts ACTION_MANAGE_WRITE_SETTINGS for a result.
		canWrite(false);
		pick(3, 0);
		click(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		canWrite(true);
		// A result that arrives once access is granted goes on to set the alarm sound.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.pump();
		assertSet(TYPE_ALARM, "Tone A", asset("tone_a.wav"), DIRECTORY_ALARMS, "is_alarm");

		canWrite(false);
		pick(2, 1);
		// After the dialog is declined nothing is pending, so a later result with the same request
		// code sets no notification sound.
		click(R.string.write_settings_permission_request, AlertDialog.BUTTON_NEGATIVE);
		canWrite(true);
		activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
		Host.pump();
		assertNull(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
	}

	/** Answers the storage permission request as the system's dialog does. */
	private void answer(int result) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The permission request appears as an activity started for result; the names and results
		// extras carry the answer as that screen returns it.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
		Host.pump();
	}

	@Test
	public void setsNothingWithoutStoragePermission() throws Exception {
		pick(2, 0);
		// A denied request inserts nothing into the media store.
		answer(PackageManager.PERMISSION_DENIED);
		assertTrue(media.rows.isEmpty());

		// With the rationale flag set, the app's explanation dialog comes first; accepting it asks
		// again, and a grant sets the notification sound.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		pick(2, 1);
		click(R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals("Tone C", media.row(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION)).getAsString("title"));
	}

	@Test
	public void refusesStreamsMissingStorageAndRingtonesWithoutTelephony() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		load("stream", "http://127.0.0.1/live");
		// A stream is refused with a toast and no service is started.
		pick(1, 0);
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());

		ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
		pick(3, 0);
		assertEquals("Without external storage no alarm sound can be set.", ShadowToast.getTextOfLatestToast());

		// Without a phone type, the track's context menu leaves out group 1 (ringtone) but keeps
		// group 2 (notification).
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateItemContextMenu(menu, 0);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		assertFalse(groups.contains(1));
		assertTrue(groups.contains(2));
	}
}
