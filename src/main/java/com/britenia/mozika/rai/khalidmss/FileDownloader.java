/*
 * An IntentService that handles one download at a time on its worker thread, in the order the
 * requests arrive. A cancel is recorded in the shared cancels map as soon as it arrives on the
 * main thread, and the worker checks that map before it connects and again before it writes each
 * chunk. Each step is reported as a local broadcast named DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. Every broadcast carries the request's own extras, so a receiver can match it
 * to its request without keeping any state.
 */
package com.britenia.mozika.rai.khalidmss;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and reports each step by local broadcast, echoing the
 * cache file name and the autoplay extras it was given.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.example.audioapp.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	/**
	 * Broadcast actions are this prefix plus a step name, for example the prefix followed by
	 * PROGRESS; receivers must filter on these exact strings.
	 */
	private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
	private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
	/** Progress is broadcast for the first chunk and then at most this often. */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * The time of the latest cancel for each URL. A download queued (TIMESTAMP) at or before it is
	 * cancelled, one queued later is not.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A cancel is noted here, on the main thread, so that the download running in onHandleIntent
	 * sees it; the CANCEL intent itself is still queued and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Keyed by URL, so a later cancel of the same URL replaces the earlier time. Without a
			// TIMESTAMP extra the current time is used, which cancels every request for that URL
			// queued up to now: a cancel at 1000 stops requests queued at 900 or 1000 but not one
			// queued at 1100.
			cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		// The base class queues the intent for onHandleIntent, CANCEL intents included.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancels.get(url);
		// Uses >=, so a request and a cancel with equal times counts as cancelled. A request
		// without a TIMESTAMP gets 0 and is cancelled by any cancel of its URL.
		return cancelTime != null && cancelTime >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// The cancel was already recorded in onStartCommand; there is nothing left to do for it
		// here.
		if (ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String url = request.getStringExtra(EXTRA_FROM_URI);
		long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		// A request cancelled while it was still queued gets only CANCELLED; it never connects and
		// never touches the file.
		if (isCancelled(url, timestamp)) {
			broadcaster.sendBroadcast(result(request, "CANCELLED"));
			return;
		}
		// Sent before connecting, so DOWNLOADING comes before the ERROR of a connection that
		// fails.
		broadcaster.sendBroadcast(result(request, "DOWNLOADING"));
		File file = new File(request.getStringExtra(EXTRA_TO_PATH));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 200 counts as success; any other code, 206 or 304 included, becomes an ERROR
			// carrying the code and the reason phrase.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// Parameters and case are dropped before the type is compared, so "Audio/MPEG;
			// charset=x" becomes "audio/mpeg". A missing header gives an empty type.
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			List<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (refused != null && refused.contains(mimeType)) {
				sendError(request, "Unacceptable content type " + mimeType);
				return;
			}
			// getContentLength gives -1 when the length is unknown or too large for an int, so
			// TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long done = 0;
			// Starting at 0 makes the first chunk always broadcast progress.
			long nextProgress = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			// FileOutputStream replaces whatever was already at TO_PATH.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Checked before each write, so a cancel stops the download within one read,
					// and the chunk already in hand is thrown away.
					if (isCancelled(url, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// Throttles the broadcasts: a chunk at 1000 ms broadcasts and sets the next
					// time to 1250; chunks at 1100 and 1200 stay silent; a chunk at 1260
					// broadcasts. The final byte count may never be broadcast, but DOWNLOADED
					// follows it.
					if (now >= nextProgress) {
						nextProgress = now + PROGRESS_INTERVAL_MILLIS;
						Intent progress = result(request, "PROGRESS");
						progress.putExtra(EXTRA_PROGRESS_BYTES, done);
						progress.putExtra(EXTRA_TOTAL_BYTES, total);
						broadcaster.sendBroadcast(progress);
					}
				}
			} finally {
				// The file is closed before it is deleted or reported, so DOWNLOADED goes out only
				// after every byte has been written to the file.
				out.close();
				in.close();
			}
			if (cancelled) {
				// The partial file is removed; the result of the delete is not checked.
				file.delete();
				broadcaster.sendBroadcast(result(request, "CANCELLED"));
			} else {
				broadcaster.sendBroadcast(result(request, "DOWNLOADED"));
			}
		} catch (IOException e) {
			// Runs for any I/O failure, including one before the file was opened, and removes
			// whatever is at TO_PATH in either case.
			file.delete();
			sendError(request, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every exit from the try, including the early returns for an HTTP error
				// or a refused type.
				connection.disconnect();
			}
		}
	}

	private void sendError(Intent request, String message) {
		Intent error = result(request, "ERROR");
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(error);
	}

	/**
	 * Copies the request's URI, path, cache file name, autoplay flag and autoplay intent onto
	 * every broadcast; the autoplay flag is false when the request had none.
	 */
	private static Intent result(Intent request, String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT too, because IntentFilter matching
		// rejects an intent that carries a category the filter lacks.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		intent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		return intent;
	}
}
