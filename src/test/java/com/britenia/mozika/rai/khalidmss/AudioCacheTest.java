/*
 * Exercises the audio cache service end to end against a local HTTP server whose answers are a
 * fixed 20,000-byte pattern. Tests drive the service with startService intents or through the
 * screen's context menu. Host.pump runs services and background threads to completion before each
 * assertion. The tests cover cancelled or refused downloads, colliding file names, deletion,
 * saving and reloading the cache map, syncing when the screen returns, and resetting progress.
 */
package com.britenia.mozika.rai.khalidmss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Issue 7: the audio cache downloads, keeps, deletes and syncs remote tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix shared by the cache service's action, extra and broadcast names.
	 */
	private static final String A = "com.example.audioapp.";
	/**
	 * File names of the current cache map and of the screen's older cache map.
	 */
	private static final String NEW = "audio_cache.dat", OLD = "Audio235623_cache.dat";
	/**
	 * Filled with i mod 256 in setUp, so a downloaded copy can be compared byte for byte.
	 */
	private final byte[] data = new byte[20000];
	/**
	 * Released once the first chunk of any response has been flushed, which lets a test cancel a
	 * slow download mid-transfer.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private Application app;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 60-second duration, so playback can start without a real
		// audio file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which is read back below into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets a slow response keep writing while other requests are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html are declared text/html, which the page.html case expects the
			// cache to refuse.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// Paths starting with /missing answer 404 with no body.
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// The full length is announced up front even for slow paths, so download progress has
			// a known maximum.
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				boolean slow = path.startsWith("/slow");
				// A slow path sends 1000 bytes at once and then 100 bytes every 20 ms: 190 more
				// chunks, about 3.8 s in all.
				int sent = slow ? 1000 : data.length;
				out.write(data, 0, sent);
				out.flush();
				slowStarted.countDown();
				for (; sent < data.length; sent += 100) {
					Thread.sleep(20);
					out.write(data, sent, 100);
					out.flush();
				}
			} catch (Exception e) {
				// The client went away (a cancelled download).
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Launches the screen and hands it a playlist of remote tracks served by the test. */
	private ActivityController<Audio235623> launch(String... names) throws Exception {
		ActivityController<Audio235623> controller = Host.launch();
		// Each name becomes a URL under base, is passed for both text arrays and is typed "url",
		// making every track remote.
		String[] urls = new String[names.length], texts = new String[names.length], types = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			urls[i] = base + names[i];
			texts[i] = names[i];
			types[i] = "url";
		}
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio235623/playlist_718537_408968_235623";
		// The playlist is installed directly and the loaded broadcast sent, so the screen lists
		// these tracks instead of its own.
		Audio235623_PlaylistManager.setPlaylist(builder.setTracks(urls, texts, texts, types).build());
		broadcasts().sendBroadcast(new Intent("com.example.musicapp.Audio235623.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		Host.pump();
		return controller;
	}

	/**
	 * Calls the screen's context-menu handler as if the item of this group had been chosen on the
	 * row at position; the group id picks the action.
	 */
	private static void select(ActivityController<Audio235623> controller, int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		controller.get().onContextItemSelected(item);
	}

	/**
	 * Starts the cache service with action AudioCache.action.<action> and one string extra,
	 * extra.<extra>, then pumps so the intent is handled before returning.
	 */
	private void send(String action, String extra, String value) {
		app.startService(new Intent(A + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(A + "extra." + extra, value));
		Host.pump();
	}

	private LocalBroadcastManager broadcasts() {
		return LocalBroadcastManager.getInstance(app);
	}

	private void receive(String action, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(action);
		// Adding DEFAULT lets broadcasts that carry that category match; broadcasts without
		// categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts().registerReceiver(receiver, filter);
	}

	private List<Intent> listen(String action) {
		// Collects every matching broadcast in arrival order for later assertions.
		final List<Intent> received = new ArrayList<>();
		receive(action, new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		});
		return received;
	}

	private static AudioCacheService cache() {
		// Host keeps one instance per service class, so this is the same service the intents reach
		// until it stops itself.
		return Host.service(AudioCacheService.class);
	}

	/** The cache service stops and its registry goes, as in a new process; a new instance follows. */
	private void restart() {
		cache().stopSelf();
		// Starting the service with an empty file name creates the new instance.
		send("START", "FILENAME", "");
		// Dropping both registered maps makes the next load read them from storage.
		AudioCacheService.registerMap(NEW, null);
		AudioCacheService.registerMap(OLD, null);
	}

	@Test
	public void downloadIntentCachesTheFileWithProgressAndFindsItAgain() throws Exception {
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Notification> shown = new ArrayList<>();
		cache(); // created first, so its receiver has updated the notification when ours runs
		receive(A + "FileDownloader.broadcast.PROGRESS", new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Captures the notification as it stands at each progress broadcast.
				shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		});
		String url = base + "a.mp3";
		send("DOWNLOAD", "FROM_URI", url);
		String path = cache().getFilePath(url);
		// A remote file is stored under its own name in the cache directory.
		assertEquals(new File(AudioCacheMap.getDirectory(), "a.mp3").getPath(), path);
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache().isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(url).status);
		// The first progress notification already carries the full 20,000-byte size as its
		// maximum.
		assertEquals(data.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The notification is removed once the download finishes.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// A second request for a cached URL is answered with ALREADY_IN_CACHE and the existing
		// path, and it shows no new notification.
		List<Intent> found = listen(A + "AudioCache.broadcast.ALREADY_IN_CACHE");
		send("DOWNLOAD", "FROM_URI", url);
		assertEquals(path, found.get(0).getStringExtra(A + "extra.TO_PATH"));
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	/** Needs AudioService (issue 3): it plays the cached copy, not the stream. */
	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception {
		ActivityController<Audio235623> screen = launch("a.mp3");
		// Group 11 on row 0 downloads the track and plays it.
		select(screen, 11, 0);
		Host.pump();
		assertTrue(cache().isCached(base + "a.mp3"));
		AudioService player = Host.service(AudioService.class);
		assertEquals(base + "a.mp3", player.getCurrentItem().url);
		assertTrue(player.isPlaying());
		// Not streaming means the player is reading the cached file.
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancelLeavesNoFileAndBadAnswersAreErrors() throws Exception {
		ActivityController<Audio235623> screen = launch("slow.mp3", "missing.mp3", "page.html");
		// Group 12 starts a download of slow.mp3; the downloader's intent is taken off the queue
		// by hand below rather than by pump.
		select(screen, 12, 0);
		// The download runs on the downloader's own thread while the user cancels it.
		Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// Waits at most 5 s for the first 1000 bytes, so the cancel arrives while the transfer is
		// still running.
		assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
		// Group 13 on the same row cancels the download.
		select(screen, 13, 0);
		Host.pump();
		assertEquals(CacheItem.Status.CANCELLED, cache().getItem(base + "slow.mp3").status);
		assertFalse(new File(cache().getFilePath(base + "slow.mp3")).exists());

		List<Intent> errors = listen(A + "AudioCache.broadcast.ERROR");
		// missing.mp3 and page.html are expected to fail in that order, the first by its 404
		// status and the second by its text/html type.
		select(screen, 12, 1);
		select(screen, 12, 2);
		Host.pump();
		assertEquals(CacheItem.Status.ERROR, cache().getItem(base + "missing.mp3").status);
		assertEquals(CacheItem.Status.ERROR, cache().getItem(base + "page.html").status);
		assertTrue(errors.get(0).getStringExtra(A + "extra.ERROR_MESSAGE").contains("404"));
		assertTrue(errors.get(1).getStringExtra(A + "extra.ERROR_MESSAGE").contains("text/html"));
		// The refused HTML answer leaves no file behind.
		assertFalse(new File(cache().getFilePath(base + "page.html")).exists());
	}

	@Test
	public void sameNamesGetOwnFilesAndDeleteByMenuOrIntentRemovesThem() throws Exception {
		// Both URLs end in a.mp3, so the cache has to give them distinct file names.
		ActivityController<Audio235623> screen = launch("a.mp3", "b/a.mp3");
		select(screen, 12, 0);
		select(screen, 12, 1);
		Host.pump();
		File a = new File(cache().getFilePath(base + "a.mp3")), b = new File(cache().getFilePath(base + "b/a.mp3"));
		assertNotEquals(a, b);
		assertTrue(a.exists() && b.exists());
		// Group 19 deletes row 0 through the menu, and the DELETE intent deletes the other track.
		select(screen, 19, 0);
		send("DELETE", "FROM_URI", base + "b/a.mp3");
		assertFalse(a.exists() || b.exists());
		assertFalse(cache().isCached(base + "a.mp3") || cache().isCached(base + "b/a.mp3"));
	}

	@Test
	public void savedEntriesComeBackByMergeAndByLoad() throws Exception {
		String url = base + "a.mp3";
		send("DOWNLOAD", "FROM_URI", url);
		String path = cache().getFilePath(url);
		// The screen's own cache file, as an older version left it.
		send("SAVE_CACHE", "FILENAME", OLD);
		// A file other than the current one can be loaded again.
		List<Intent> loads = listen(A + "AudioCacheLoader.broadcast.LOADED");
		// Loading the same non-current file twice gives two LOADED broadcasts.
		send("LOAD_CACHE", "FILENAME", OLD);
		send("LOAD_CACHE", "FILENAME", OLD);
		assertEquals(2, loads.size());
		// Restarting drops the in-memory maps before the screen is launched again.
		restart();

		// The relaunched screen merges back the entry saved under OLD with its path, and the old
		// file is gone afterwards.
		ActivityController<Audio235623> screen = Host.launch();
		assertTrue(cache().isCached(url));
		assertEquals(path, cache().getFilePath(url));
		assertFalse(app.getFileStreamPath(OLD).exists());
		// An empty file name saves under the current name, which the load of NEW below reads back.
		send("SAVE_CACHE", "FILENAME", "");
		screen.pause().stop().destroy();
		restart();

		send("LOAD_CACHE", "FILENAME", NEW);
		AudioCacheMap loaded = AudioCacheService.getCacheMap(NEW);
		assertTrue(loaded.isCached(url));
		assertEquals(path, loaded.getPath(url));
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(url));
	}

	/** The playing-track part needs AudioService (issue 3). */
	@Test
	public void syncOnReturnUncachesMissingFilesAndMarksThePlayingTrack() throws Exception {
		ActivityController<Audio235623> screen = launch("a.mp3", "b.mp3");
		select(screen, 12, 0);
		select(screen, 12, 1);
		Host.pump();
		// The file for a.mp3 is deleted without telling the cache.
		assertTrue(new File(cache().getFilePath(base + "a.mp3")).delete());
		// Group 14 on row 1 starts b.mp3 playing, which the PLAYING status checked below relies
		// on.
		select(screen, 14, 1);
		Host.pump();
		// Returning to the screen triggers the sync, which uncaches a.mp3 because its file is gone
		// and marks b.mp3 as playing.
		screen.pause().stop().restart().resume();
		Host.pump();
		assertFalse(cache().isCached(base + "a.mp3"));
		assertTrue(cache().isCached(base + "b.mp3"));
		assertEquals(CacheItem.Status.PLAYING, cache().getItem(base + "b.mp3").status);
	}

	@Test
	public void resetProgressClearsStoredProgressOfAnotherTrack() throws Exception {
		ActivityController<Audio235623> screen = launch("a.mp3", "b.mp3");
		// Stores 42,000 ms of progress for b.mp3, which group 18 on row 1 is expected to reset to
		// 0.
		cache().updateProgress(base + "b.mp3", 42000);
		select(screen, 18, 1);
		assertEquals(0, cache().getItem(base + "b.mp3").progress);
	}
}
