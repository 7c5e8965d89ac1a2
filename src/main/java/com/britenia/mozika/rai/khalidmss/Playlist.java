package com.britenia.mozika.rai.khalidmss;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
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
	List<Integer> shuffleOrder;
	AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex;

	private Playlist() {
	}

	/** The playlist that a FileHandler has read. */
	Playlist(FileHandler handler, Context context) {
	}

	static boolean isExpandable(Context context) {
		if (expandable == null) {
			boolean hasPlaylist = false;
			for (String type : context.getResources().getStringArray(R.array.Audio235623_track_types)) {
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
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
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
		if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		int k = order.indexOf(currentIndex) + 1;
		if (k >= order.size()) {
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
			playlist.items.addAll(items);
			return playlist;
		}
	}

	/** Writes a playlist to a file, or reads one back. */
	static class FileHandler {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile State state = State.PENDING;
		long timestamp;

		FileHandler() {
		}

		FileHandler(Playlist playlist) {
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void read(Context context, String filename) throws IOException {
		}

		void write(DataOutputStream out) throws IOException {
		}
	}

	/** Builds a playlist whose playlist entries are replaced by the tracks they list. */
	static class Expander {
		enum State { PENDING, RUNNING, DONE, CANCELLED }

		volatile State state = State.PENDING;
		Builder.Source source;
		String mode;
		int position;
		String category;

		Expander(String id, String name) {
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			return new Builder(null).setTracks(files, titles, descriptions, types);
		}
	}
}
