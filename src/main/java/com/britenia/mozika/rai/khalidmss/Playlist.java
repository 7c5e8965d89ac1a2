/*
 * A Playlist holds its tracks, the index of the current track, and the shuffle and repeat modes.
 * next and previous move through a play order: either the tracks in sequence or the shuffleOrder
 * permutation. Builder makes a playlist from parallel resource arrays. Expander does the same but
 * replaces PLAYLIST entries with the tracks of M3U lists, and build gives null unless the
 * expansion finished. FileHandler writes a playlist and its write time as JSON, and the
 * Playlist(FileHandler, Context) constructor copies a playlist that read has loaded back.
 */
package com.britenia.mozika.rai.khalidmss;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a player screen, the current one, and the order and repetition they play in.
 */
public class Playlist {
	enum Type { AUTOMATIC }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL is the user's next or previous; AUTOMATIC is the end of a track. */
	enum Advance { MANUAL, AUTOMATIC }

	/** Whether Audio235623's track types name a playlist entry; null until isExpandable asks. */
	private static Boolean expandable;

	/**
	 * The builder's path; matches compares playlists only by this field.
	 */
	String id;
	String title;
	String name;
	Type type;
	String assetFolder;
	String ownerClassName;
	Builder.Source source;
	String mode;
	int position;
	String category;
	int version;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of item indices, used only in SHUFFLE mode. playOrder rebuilds it when it is
	 * missing or its size no longer matches items.
	 */
	List<Integer> shuffleOrder;
	/**
	 * Neither written to JSON nor copied from a FileHandler, so a playlist loaded from a file
	 * always starts Stopped.
	 */
	AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * Not range-checked. When it is out of range, getCurrentItem gives null and next or previous
	 * restart from one end of the play order.
	 */
	private int currentIndex;

	private Playlist() {
	}

	/** The playlist that a FileHandler has read, field for field. */
	Playlist(FileHandler handler, Context context) {
		// handler.playlist is null for a handler built without a playlist until read reaches DONE;
		// in that case this line throws NullPointerException.
		Playlist read = handler.playlist;
		id = read.id;
		title = read.title;
		name = read.name;
		type = read.type;
		assetFolder = read.assetFolder;
		ownerClassName = read.ownerClassName;
		source = read.source;
		mode = read.mode;
		position = read.position;
		category = read.category;
		version = read.version;
		shuffleMode = read.shuffleMode;
		repeatMode = read.repeatMode;
		// The item and shuffle lists are shared with the handler's playlist, not copied, so a
		// change to either list shows in both playlists.
		items = read.items;
		shuffleOrder = read.shuffleOrder;
		currentIndex = read.currentIndex;
	}

	static boolean isExpandable(Context context) {
		// Worked out once for the whole process, whatever context asks, until reset clears it.
		if (expandable == null) {
			boolean hasPlaylist = false;
			for (String type : context.getResources().getStringArray(R.array.Audio235623_track_types)) {
				// The |= makes the answer true as soon as any one type resolves to PLAYLIST.
				hasPlaylist |= AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST;
			}
			expandable = hasPlaylist;
		}
		return expandable;
	}

	/** Forgets the cached answer of isExpandable. */
	static void reset() {
		expandable = null;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		// An out-of-range index gives null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrent(int index) {
		return index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Two playlists match when they have the same id, whatever their tracks. */
	boolean matches(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id);
	}

	void shuffle() {
		// Creates a new permutation each time. Three tracks start as [0, 1, 2] and come out in
		// random order, such as [2, 0, 1].
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Keeps an existing order whose size still matches the items, even if the items
			// themselves have changed.
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// In sequential mode the order is a new identity list on every call.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it and
	 * only ALL_TRACKS goes round from the last track to the first; the user always goes round.
	 * Returns false when there is no next track.
	 */
	boolean next(Advance advance) {
		if (items.isEmpty()) {
			return false;
		}
		// Returns true without moving, so the caller plays the same track again. This applies only
		// when the current index is valid.
		if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// indexOf gives -1 for an index that is not in the order, so k becomes 0 and play starts
		// from the first track in the order. With shuffle order [2, 0, 1] and current 0, k is 2
		// and the next track is 1.
		int k = order.indexOf(currentIndex) + 1;
		if (k >= order.size()) {
			// With three tracks in sequence, current 2 and repeat OFF, an automatic advance
			// returns false and the index stays 2; a manual advance goes to 0.
			if (advance == Advance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			k = 0;
		}
		currentIndex = order.get(k);
		return true;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> order = playOrder();
		// From the first track in the order, k is -1, which wraps to the last. An index not in the
		// order gives -2, which also lands on the last track.
		int k = order.indexOf(currentIndex) - 1;
		currentIndex = order.get(k < 0 ? order.size() - 1 : k);
		return true;
	}

	static class Builder {
		enum Source { RESOURCES }

		String path;
		Source source;
		Type type;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();

		Builder(Context context) {
		}

		/** Adds a track for each entry of the four parallel arrays. */
		Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// titles, descriptions and types must be at least as long as files; a shorter array
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
			}
			return this;
		}

		/** The playlist's id and asset folder are its path. */
		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.assetFolder = path;
			playlist.source = source;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			// The items are copied into the playlist's own list, so tracks added to the builder
			// later do not change a playlist already built.
			playlist.items.addAll(items);
			return playlist;
		}
	}

	/** Writes a playlist to a file as JSON with the time it was written, or reads one back. */
	static class FileHandler {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED value set from another thread is seen by the thread running
		 * read.
		 */
		volatile State state = State.PENDING;
		/**
		 * The write time stored in the file; it is set only when a read finishes with DONE.
		 */
		long timestamp;
		/** The playlist to write, or the one read. */
		private Playlist playlist;

		FileHandler() {
		}

		FileHandler(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Throws FileNotFoundException when the app has no such file; bad content leaves the state FAILED. */
		void read(Context context, String filename) throws IOException {
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// An IOException from opening or copying the file leaves the state RUNNING.
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// Cancellation is checked only after the whole file is in memory. A cancel then skips
			// parsing and leaves the state, playlist and timestamp as they were.
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.id = string(json, "id");
				p.title = string(json, "title");
				p.name = string(json, "name");
				// A name that is not a constant of the enum throws IllegalArgumentException, which
				// the catch turns into FAILED.
				p.type = value(Type.class, string(json, "type"));
				p.assetFolder = string(json, "assetFolder");
				p.ownerClassName = string(json, "ownerClassName");
				p.source = value(Builder.Source.class, string(json, "source"));
				p.mode = string(json, "mode");
				// position, version, currentIndex, items and timestamp must be present, or
				// JSONException sets the state to FAILED. The string fields and shuffleOrder may
				// be missing.
				p.position = json.getInt("position");
				p.category = string(json, "category");
				p.version = json.getInt("version");
				p.shuffleMode = value(ShuffleMode.class, string(json, "shuffleMode"));
				p.repeatMode = value(RepeatMode.class, string(json, "repeatMode"));
				p.currentIndex = json.getInt("currentIndex");
				// Absent when write had no shuffle order, so shuffleOrder stays null.
				JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null) {
					p.shuffleOrder = new ArrayList<>();
					for (int i = 0; i < order.length(); i++) {
						p.shuffleOrder.add(order.getInt(i));
					}
				}
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(string(o, "url"), string(o, "title"), string(o, "description"),
							value(AudioItem.Type.class, string(o, "type")));
					item.album = string(o, "album");
					item.artist = string(o, "artist");
					item.year = string(o, "year");
					p.items.add(item);
				}
				timestamp = json.getLong("timestamp");
				// playlist and timestamp change only after every field has parsed, so a failure
				// keeps the values from before.
				playlist = p;
				state = State.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
			}
		}

		void write(DataOutputStream out) throws IOException {
			// Needs the playlist given to the constructor; the no-argument handler has none until
			// a read succeeds.
			Playlist p = playlist;
			try {
				JSONObject json = new JSONObject();
				json.put("id", p.id);
				json.put("title", p.title);
				json.put("name", p.name);
				// Enum values are stored by name and read back with valueOf, so renaming a
				// constant makes files written earlier fail to read.
				json.put("type", name(p.type));
				json.put("assetFolder", p.assetFolder);
				json.put("ownerClassName", p.ownerClassName);
				json.put("source", name(p.source));
				json.put("mode", p.mode);
				json.put("position", p.position);
				json.put("category", p.category);
				json.put("version", p.version);
				json.put("shuffleMode", name(p.shuffleMode));
				json.put("repeatMode", name(p.repeatMode));
				json.put("currentIndex", p.currentIndex);
				if (p.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
				}
				JSONArray items = new JSONArray();
				for (AudioItem item : p.items) {
					JSONObject o = new JSONObject();
					o.put("url", item.url);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("album", item.album);
					o.put("artist", item.artist);
					o.put("year", item.year);
					o.put("type", name(item.type));
					items.put(o);
				}
				json.put("items", items);
				// Stamped with the time of writing; read exposes it as FileHandler.timestamp, not
				// as a playlist field.
				json.put("timestamp", System.currentTimeMillis());
				// The output is the bare JSON object with nothing around it, which is exactly what
				// read expects the whole file to contain.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				// Wrapped so that callers deal with one exception type.
				throw new IOException(e);
			}
		}

		/** A null value is left out of the JSON, and a left-out key reads back as null. */
		private static String string(JSONObject json, String key) throws JSONException {
			// isNull is true for a missing key as well as for JSON null, and put with a null value
			// drops the key, so null round-trips.
			return json.isNull(key) ? null : json.getString(key);
		}

		private static String name(Enum<?> value) {
			return value == null ? null : value.name();
		}

		private static <E extends Enum<E>> E value(Class<E> type, String name) {
			// A null name passes through as a null enum; any other unknown name throws
			// IllegalArgumentException.
			return name == null ? null : Enum.valueOf(type, name);
		}
	}

	/**
	 * Builds a playlist whose playlist entries, M3U lists in the asset folder or at an http(s)
	 * URL, are replaced by the tracks they list.
	 */
	static class Expander {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile State state = State.PENDING;
		/** Opens the lists in the asset folder. */
		Context context;
		Builder.Source source;
		String mode;
		int position;
		String category;
		/**
		 * Serves as the playlist id and as the asset folder that relative list files are opened
		 * from.
		 */
		private final String id;
		private final String name;

		Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Expands the entries, stopping between them when cancelled. The builder's build() gives
		 * null unless the expansion is done.
		 */
		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			// build reads the state and the name, mode, position and category when it is called,
			// not when addTracks runs. Call it after addTracks returns; these fields can still be
			// set up to that point.
			Builder builder = new Builder(context) {
				@Override
				Playlist build() {
					if (state != State.DONE) {
						return null;
					}
					Playlist playlist = super.build();
					playlist.name = name;
					playlist.mode = mode;
					playlist.position = position;
					playlist.category = category;
					return playlist;
				}
			};
			builder.path = id;
			builder.source = source;
			// Cancellation is checked between entries only, so a list that is being read finishes
			// first.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.fromName(types[i]);
				if (type != AudioItem.Type.PLAYLIST) {
					builder.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				} else {
					try {
						addList(builder, files[i]);
					} catch (IOException e) {
						// A failing list ends the expansion as FAILED. Tracks added so far stay in
						// the builder, but build gives null.
						e.printStackTrace();
						state = State.FAILED;
						return builder;
					}
				}
			}
			// A cancelled expansion keeps CANCELLED, so its build also gives null.
			if (!isCancelled()) {
				state = State.DONE;
			}
			return builder;
		}

		/**
		 * One location a line, # lines skipped; an #EXTINF:<secs>,<title> line titles the next
		 * location. A relative location of an asset list is a file of the asset folder; one of
		 * a remote list is resolved against the list's URL.
		 */
		private void addList(Builder builder, String location) throws IOException {
			boolean remote = AudioItem.isRemote(location);
			// An asset list is opened from the playlist's folder: an id of rock and a location of
			// mix.m3u open rock/mix.m3u.
			InputStream in = remote ? new URL(location).openStream() : context.getAssets().open(id + "/" + location);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String title = null;
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// "#EXTINF:123,Song A" gives the title "Song A"; a line with no comma
						// gives no title.
						title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A relative line is resolved against the list's own URL: b.mp3 in a list
						// at .../a/list.m3u becomes .../a/b.mp3, while an absolute line stays as
						// it is.
						String url = remote ? new URL(new URL(location), line).toString() : line;
						// Without an #EXTINF title, the location itself is the title. The type is
						// URL for a remote location and FILE otherwise.
						builder.items.add(new AudioItem(url, title != null ? title : line, "",
								AudioItem.isRemote(url) ? AudioItem.Type.URL : AudioItem.Type.FILE));
						// Cleared so that an #EXTINF line titles only the location right after it.
						title = null;
					}
				}
			} finally {
				// Closing the reader also closes the underlying stream.
				reader.close();
			}
		}
	}
}
