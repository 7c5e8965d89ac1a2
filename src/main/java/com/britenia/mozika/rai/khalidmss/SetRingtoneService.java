/*
 * Turns a track into the device's ringtone, notification or alarm sound, on the IntentService
 * worker thread. onHandleIntent reads the track, its asset folder and the sound type from the
 * intent. copy then writes the audio into the public folder for that type, and register records
 * the file in MediaStore with the matching sound flag. The file becomes the default for the type
 * only when MediaStore returns a row URI. Each intent ends with exactly one local broadcast:
 * RINGTONE_SET on success and ERROR otherwise.
 */
package com.britenia.mozika.rai.khalidmss;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as ringtone, notification or alarm sound: its audio is copied into the shared
 * folder of that kind, registered in MediaStore as that kind and made the default.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.example.musicapp.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as the error action, so an exception or a null URI from register leaves it
		// unchanged and ERROR is what gets broadcast.
		String action = BROADCAST_ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			// A missing type extra means TYPE_RINGTONE, which also selects the ringtones folder
			// and the IS_RINGTONE flag below.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			Uri uri = register(file, item.title, type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = BROADCAST_RINGTONE_SET;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent outside the try, so every intent yields one broadcast whatever failed.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/** Copies an asset track, or downloads a remote one, into the shared folder of the type. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// Alarm and notification types get their own public folders; every other value, including
		// unknown ones, falls back to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The file is named after the last segment of the track's URL, so "tones/a.mp3" becomes
		// "a.mp3", and a later track with the same name overwrites it.
		File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
		// Asset tracks are read from folder + "/" + url inside the app's assets; all others are
		// fetched from their URL.
		InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream();
		// The nested finally blocks close the output before the input, and they close both even
		// when a read or write throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/** Adds the file to MediaStore as a sound of the type, in place of any earlier entry for it. */
	private Uri register(File file, String title, int type) {
		String path = file.getAbsolutePath();
		String name = file.getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// The type comes from the lowercased extension, so "A.MP3" gives "mp3"; a name without a
		// dot passes the whole name as the extension.
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Removing any row that already has this path first keeps repeated settings of the same
		// file from leaving duplicate entries.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		// insert returns null when it fails, which onHandleIntent treats as an error.
		return getContentResolver().insert(contentUri, values);
	}
}
