/*
 * Tests of the Track info context item, group 6. Choosing it shows a ProgressDialog, and after a
 * pump an info dialog whose sections show title, artist, album, year, shoutcast status and
 * description. File tracks receive tags through ShadowMediaMetadataRetriever keyed by asset offset
 * and URL tracks keyed by their URL. Stream tracks read a local server's /7.html, which stopServer
 * shuts down after each test. Further tests cancel the progress dialog during a held fetch and
 * recreate the activity, once while the manager's stored status says EXPANDING.
 */
package com.britenia.mozika.rai.khalidmss;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String FOLDER = "Audio235623/playlist_718537_408968_235623";
	/**
	 * Set by serve; a test that stops the server early sets it back to null so that stopServer
	 * skips it.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void fileTrackShowsItsMetadataAndDescription() throws Exception {
		Audio235623 activity = Host.<Audio235623>launch().get();
		tag(activity, "tone_a.wav", "Song A", null, "Artist A", "2001");

		Dialog dialog = trackInfo(activity, 0);

		// Album and shoutcast sections are hidden because no album tag was given and a file track
		// has no stream status.
		assertArrayEquals(new String[] {"Song A", "Artist A", null, "2001", null, "A short tone at 440 Hz."}, texts(dialog));
	}

	@Test
	public void remoteTrackShowsItsMetadataOrOnlyTitleAndDescription() throws Exception {
		Audio235623 activity = Host.<Audio235623>launch().get();
		handOver("url", "http://media.invalid/tagged.mp3", "http://media.invalid/bare.mp3");
		// Only the tagged URL gets an album, so its dialog adds just that section, and the bare
		// URL shows only title and description.
		ShadowMediaMetadataRetriever.addMetadata("http://media.invalid/tagged.mp3", METADATA_KEY_ALBUM, "Album R");

		Dialog dialog = trackInfo(activity, 0);
		assertArrayEquals(new String[] {"Track 0", null, "Album R", null, null, "About 0"}, texts(dialog));
		dialog.dismiss();
		assertArrayEquals(new String[] {"Track 1", null, null, null, null, "About 1"}, texts(trackInfo(activity, 1)));
	}

	@Test
	public void liveStreamShowsShoutcastStatusOrOnlyTitleAndDescription() throws Exception {
		Audio235623 activity = Host.<Audio235623>launch().get();
		serve(null);
		handOver("stream", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");

		Dialog dialog = trackInfo(activity, 0);
		// The song name that follows the numbers, commas included, is appended to the title after
		// a blank line. The numbers fill the status lines.
		assertArrayEquals(new String[] {"Track 0\n\nSong, with comma", null, null, null,
				"Status: online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				"About 0"}, texts(dialog));

		dialog.dismiss();
		server.stop(0);
		server = null;
		// With the server gone, the stream's dialog falls back to title and description.
		assertArrayEquals(new String[] {"Track 0", null, null, null, null, "About 0"}, texts(trackInfo(activity, 0)));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
		Audio235623 activity = Host.<Audio235623>launch().get();
		CountDownLatch answer = new CountDownLatch(1);
		serve(answer);
		handOver("stream", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");

		// The server holds its answer until the latch is released, so the fetch is still pending
		// when the progress dialog is cancelled. Releasing in finally frees the handler thread
		// even if a step throws.
		try {
			activity.onContextItemSelected(menuItem(0));
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			answer.countDown();
		}
		Host.pump();

		// No dialog is showing afterwards, so the late answer opened no info dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void rotationShowsTheInfoDialogAgain() throws Exception {
		ActivityController<Audio235623> controller = Host.launch();
		tag(controller.get(), "tone_c.wav", "Song C", "Album C", null, null);
		Dialog dialog = trackInfo(controller.get(), 1);
		String[] shown = texts(dialog);

		// Recreation brings back a new dialog with the same texts, which relies on the managed
		// dialogs that HostActivity lets run.
		controller.recreate();
		Host.pump();

		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());
		assertArrayEquals(shown, texts(again));
	}

	@Test
	public void rotationWhileTheInfoIsFetchedAndThePlaylistLoadsShowsTheInfo() throws Exception {
		ActivityController<Audio235623> controller = Host.launch();
		tag(controller.get(), "tone_c.wav", "Song C", null, null, null);
		controller.get().onContextItemSelected(menuItem(1));
		// Recreating while the fetch is pending and the stored status is EXPANDING still ends with
		// the info dialog showing Song C.
		controller.get().getSharedPreferences("com.example.musicapp.Audio235623.PlaylistManager", 0).edit()
				.putString("STATUS", "EXPANDING").commit();

		controller.recreate();
		Host.pump();

		assertEquals("Song C", texts(ShadowDialog.getLatestDialog())[0]);
	}

	/** Gives the asset the tags a decoder would read from it. */
	private static void tag(Audio235623 activity, String file, String title, String album, String artist, String year)
			throws Exception {
		// Uses the same asset@offset naming as the player's sources, so tags attach to one asset
		// file only.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String key;
		try (AssetFileDescriptor asset = activity.getAssets().openFd(FOLDER + "/" + file)) {
			key = "asset@" + asset.getStartOffset();
		}
		String[] values = {title, album, artist, year};
		int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ALBUM, METADATA_KEY_ARTIST, METADATA_KEY_YEAR};
		for (int i = 0; i < keys.length; i++) {
			// Null values are skipped so those tags stay absent and their sections hidden.
			if (values[i] != null) {
				ShadowMediaMetadataRetriever.addMetadata(key, keys[i], values[i]);
			}
		}
	}

	/** A shoutcast server whose /7.html answers once the latch (if any) is released. */
	private void serve(CountDownLatch latch) throws Exception {
		// Port 0 picks a free port, which tests read back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			try {
				if (latch != null) {
					latch.await();
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The numbers are read as listeners 5, status 1 (online), peak 10, max 100, unique 4
			// and bitrate 128, followed by a song name that itself contains a comma.
			byte[] page = "<html><body>5,1,10,100,4,128,Song, with comma</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
	}

	/** The playlist manager hands over a playlist of tracks of one type. */
	private static void handOver(String type, String... urls) {
		String[] titles = new String[urls.length];
		String[] descriptions = new String[urls.length];
		String[] types = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			titles[i] = "Track " + i;
			descriptions[i] = "About " + i;
			types[i] = type;
		}
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.path = FOLDER;
		Audio235623_PlaylistManager.setPlaylist(builder.setTracks(urls, titles, descriptions, types).build());
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
				new Intent("com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		Host.pump();
	}

	private static RoboMenuItem menuItem(int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		// Group 6 is the Track info entry; the item id carries the track position.
		item.setGroupId(6);
		return item;
	}

	/** Chooses Track info for a track: the progress dialog shows, then the info dialog. */
	private static Dialog trackInfo(Audio235623 activity, int position) {
		activity.onContextItemSelected(menuItem(position));
		Dialog progress = ShadowDialog.getLatestDialog();
		// Exactly one pump must take the screen from the progress dialog to the info dialog.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Host.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Title, artist, album, year, shoutcast and description as shown; null for a hidden section. */
	private static String[] texts(Dialog dialog) {
		int[][] sections = {{R.id.title_text}, {R.id.artist_text, R.id.artist_heading, R.id.artist_line},
				{R.id.album_text, R.id.album_heading, R.id.album_line}, {R.id.year_text, R.id.year_heading, R.id.year_line},
				{R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line},
				{R.id.description_text, R.id.description_heading, R.id.description_line}};
		String[] texts = new String[sections.length];
		for (int i = 0; i < sections.length; i++) {
			// A section counts as shown when its text view is visible, and its heading and line
			// must match that, so a half-hidden section fails.
			boolean shown = dialog.findViewById(sections[i][0]).getVisibility() == View.VISIBLE;
			for (int id : sections[i]) {
				assertEquals(shown, dialog.findViewById(id).getVisibility() == View.VISIBLE);
			}
			texts[i] = shown ? ((TextView) dialog.findViewById(sections[i][0])).getText().toString() : null;
		}
		return texts;
	}
}
