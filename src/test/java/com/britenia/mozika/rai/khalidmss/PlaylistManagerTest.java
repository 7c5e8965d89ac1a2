/*
 * Tests of the playlist manager service as seen through its local broadcasts, the player's list
 * and the JSON file it saves. setUp registers one receiver for the manager's five broadcast
 * actions. It records each action by its last segment plus any status, for example
 * PLAYLIST_NOT_LOADED:NOT_FOUND. Tests clear this record and compare it with the expected
 * sequence. Other checks cover the reloaded playlist's fields, a timestamp moved back, the status
 * kept in shared preferences, error reports and the expansion of a remote m3u list.
 */
package com.britenia.mozika.rai.khalidmss;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Issue 4: the playlist manager loads, expands and saves the player's playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Ends with a dot so that action names can be appended directly; setStatus strips the dot to
	 * get the preferences name.
	 */
	private static final String PM = "com.example.musicapp.Audio235623.PlaylistManager.";
	private static final String EXTRA = "com.example.musicapp.PlaylistManager.extra.";
	private static final List<String> TONES = asList("Tone A", "Tone C", "Tone E", "Tone G", "Tone B");
	private static final List<String> EXPANSION = asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String action : asList("ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")) {
			filter.addAction(PM + "broadcast." + action);
		}
		// Intents that carry the default category only match a filter that lists it, so broadcasts
		// sent with that category are still received.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Skipping PM plus the 10 characters of "broadcast." leaves the bare action, for
				// example PLAYLIST_SAVED, followed by ":" and the status when one is present.
				broadcasts.add(intent.getAction().substring(PM.length() + 10) + (status == null ? "" : ":" + status));
			}
		}, filter);
	}

	@Test
	public void firstStartExpandsTheListsAndSavesThePlaylist() throws Exception {
		// On a first start no file exists, so loading reports NOT_FOUND, and the lists are then
		// expanded and saved. Afterwards the refresh item has no spinner and the file is on disk.
		Activity activity = Host.launch().get();
		assertEquals(EXPANSION, broadcasts);
		assertEquals(TONES, titles(activity));
		assertNull(MenuItemCompat.getActionView(menuItem(activity, R.id.refresh)));
		assertTrue(file().exists());
	}

	@Test
	public void nextStartLoadsTheSavedPlaylistUnlessItIsOld() throws Exception {
		ActivityController<Activity> first = Host.launch();
		// Shuffle and repeat-all are chosen before the stop so the saved file carries non-default
		// modes that the reload must restore.
		first.get().onOptionsItemSelected(menuItem(first.get(), R.id.shuffle_mode_on));
		first.get().onOptionsItemSelected(menuItem(first.get(), R.id.repeat_mode_all));
		Playlist saved = Audio235623_PlaylistManager.getPlaylist();
		first.pause().stop().destroy();
		Host.pump();
		broadcasts.clear();

		ActivityController<Activity> next = Host.launch();
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(TONES, titles(next.get()));
		Playlist loaded = Audio235623_PlaylistManager.getPlaylist();
		// A different object with equal content shows that the playlist was read back from the
		// file rather than kept in memory.
		assertFalse(saved == loaded);
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		assertEquals(saved.assetFolder, loaded.assetFolder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

		next.pause().stop().destroy();
		Host.pump();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
		// Moving the timestamp back 25 hours (25 * 3600000 ms) makes the saved file count as
		// stale. The next launch therefore reports STALE and expands the lists again.
		json.put("timestamp", json.getLong("timestamp") - 25 * 3600000L);
		Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		broadcasts.clear();
		Host.launch();
		assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
	}

	@Test
	public void aServiceWaitingForThePlaylistPlaysATrackOfTheExpandedOne() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The PLAY intent asks for index 4 before any playlist exists. Once the launch expands the
		// playlist, the service plays the fifth tone, Tone B.
		Intent play = new Intent("com.example.musicapp.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra("com.example.musicapp.extra.TRACK_INDEX", 4);
		play.putExtra("com.example.musicapp.extra.PLAYLIST_ID", "Audio235623/playlist_718537_408968_235623");
		context.startService(play);
		Host.launch();
		AudioService service = Host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Tone B", service.getCurrentItem().title);
	}

	@Test
	public void refreshReExpandsWithASpinner() throws Exception {
		Activity activity = Host.launch().get();
		broadcasts.clear();
		MenuItem refresh = menuItem(activity, R.id.refresh);
		// Refresh puts a spinner action view on the item at once and removes it when the pumped
		// expansion finishes. Only EXPANDED and SAVED are broadcast, with no load.
		activity.onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		Host.pump();
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(TONES, titles(activity));
	}

	@Test
	public void stopSavesUnlessSavingAndRestartReloadsOrReExpands() throws Exception {
		ActivityController<Activity> controller = Host.launch();
		broadcasts.clear();
		// A stop saves, and a restart then loads and saves again.
		controller.pause().stop();
		Host.pump();
		controller.restart().resume();
		Host.pump();
		assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);

		broadcasts.clear();
		// With SAVING stored, the stop saves nothing. With EXPANDED stored, the restart expands
		// instead of loading.
		setStatus("SAVING");
		controller.pause().stop();
		Host.pump();
		setStatus("EXPANDED");
		controller.restart().resume();
		Host.pump();
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
	}

	@Test
	public void errorsAreReportedAndACorruptFileIsExpandedAgain() throws Exception {
		// LOAD and SAVE are sent while no playlist is set, and EXPAND targets a builder path with
		// no assets. Each one yields an ERROR broadcast carrying its own status.
		context.startService(new Intent(PM + "action.LOAD", null, context, Audio235623_PlaylistManager.class));
		context.startService(new Intent(PM + "action.SAVE", null, context, Audio235623_PlaylistManager.class));
		Playlist.Builder builder = new Playlist.Builder(context);
		builder.path = "Audio235623/nowhere";
		Audio235623_PlaylistManager.setPlaylist(builder.build());
		Intent expand = new Intent(PM + "action.EXPAND", null, context, Audio235623_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio235623_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio235623_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio235623_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio235623_track_types);
		context.startService(expand);
		Host.pump();
		assertEquals(asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING"), broadcasts);

		broadcasts.clear();
		// A truncated JSON file makes the next launch report ERROR_LOADING as its not-loaded
		// status and expand the lists anew.
		Files.write(file().toPath(), "{\"id\": [".getBytes(StandardCharsets.UTF_8));
		Activity activity = Host.launch().get();
		assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(TONES, titles(activity));
	}

	@Test
	public void aListAtAUrlBecomesUrlTracks() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the list URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:60,Remote one\none.mp3\n\n# note\nhttp://127.0.0.1/two.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/a.m3u";
		// The playlist-type entry is fetched while the playlist is built, before the server stops.
		// #EXTINF supplies the title Remote one, and the relative one.mp3 resolves against the
		// list URL. Blank and # lines are skipped, and an absolute URL without #EXTINF is used as
		// its own title.
		Playlist playlist = new Playlist.Expander("id", "name").addTracks(new String[] {"tone_a.wav", list},
				new String[] {"Tone A", "List"}, new String[] {"", ""}, new String[] {"file", "playlist"}).build();
		server.stop(0);
		List<String> tracks = new ArrayList<>();
		for (AudioItem item : playlist.items) {
			tracks.add(item.type + " " + item.title + " " + item.url);
		}
		assertEquals(asList("FILE Tone A tone_a.wav", "URL Remote one " + list.replace("a.m3u", "one.mp3"),
				"URL http://127.0.0.1/two.mp3 http://127.0.0.1/two.mp3"), tracks);
	}

	private File file() {
		return new File(context.getFilesDir(), "Audio235623_playlist.json");
	}

	private void setStatus(String status) {
		// commit writes synchronously, so the manager sees the status as soon as the activity
		// stops.
		context.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).edit().putString("STATUS", status).commit();
	}

	private static MenuItem menuItem(Activity activity, int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/**
	 * Binds every adapter position into a fresh holder of view type 0, so all titles are read and
	 * not only the rows on screen.
	 */
	private static List<String> titles(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		RecyclerView.Adapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
			adapter.bindViewHolder(row, i);
			titles.add(((TextView) row.itemView).getText().toString());
		}
		return titles;
	}
}
