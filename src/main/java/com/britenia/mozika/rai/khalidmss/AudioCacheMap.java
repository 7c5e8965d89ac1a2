/*
 * Keeps per-URL cache entries in one lock-guarded map: setters create an entry for a new URL,
 * while getters answer defaults (NONE, false or an empty path) for unknown ones without adding
 * any. createPath picks a free file in the Podcasts folder, merge folds in another map's
 * better-informed entries, and save and load move the whole map through an app-private file.
 */
package com.britenia.mozika.rai.khalidmss;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's entries by URL. The service, the cache-sync task and the saver reach it from
 * different threads, so every access to the entries is synchronized.
 */
public class AudioCacheMap {
	interface FileDeletionListener {
		void onFileDeleted(String filename, String path, boolean success);
	}

	static final AudioCacheMap defaultMap = new AudioCacheMap(null);

	FileDeletionListener deleteListener;
	AudioCacheApi.StatusListener statusListener;
	private final Map<String, CacheItem> entries = new HashMap<>();

	AudioCacheMap(FileDeletionListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The shared Podcasts folder, where downloaded tracks are kept. */
	static String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
	}

	/**
	 * Callers must hold the lock. It stores an empty item for a new key, so it is used only where
	 * an entry is meant to exist: in the setters, merge and load.
	 */
	private CacheItem entry(String key) {
		CacheItem item = entries.get(key);
		if (item == null) {
			item = new CacheItem();
			entries.put(key, item);
		}
		return item;
	}

	/** Only a change of status reaches the status listener, outside the lock. */
	void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = entry(key);
			changed = item.status != status;
			item.status = status;
		}
		// The listener is read once into a local, so the check and the call see the same listener;
		// it runs after the lock is released, so other threads aren't held up while it works.
		AudioCacheApi.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.setStatus(key, status);
		}
	}

	synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = entries.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	synchronized void setCached(String key, boolean cached) {
		entry(key).available = cached;
	}

	synchronized boolean isCached(String key) {
		CacheItem item = entries.get(key);
		return item != null && item.available;
	}

	synchronized String getPath(String key) {
		CacheItem item = entries.get(key);
		return item != null ? item.path : "";
	}

	synchronized void setPath(String key, String path) {
		entry(key).path = path;
	}

	/**
	 * A file in the cache folder named after the URL's last path segment. A name that a file or
	 * another entry already has gets a number before its extension: song.mp3, song-1.mp3, ...
	 */
	synchronized String createPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		// The dot > 0 test keeps a leading dot in the base: .hidden has no extension and becomes
		// .hidden-1, not -1.hidden.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// isPathTaken ignores this key's own entry, so a key may get back its old path if no file
		// is there. The result is not stored until setPath is called.
		for (int i = 1; file.exists() || isPathTaken(key, file.getPath()); i++) {
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getPath();
	}

	private boolean isPathTaken(String key, String path) {
		for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
			if (!key.equals(e.getKey()) && path.equals(e.getValue().path)) {
				return true;
			}
		}
		return false;
	}

	/** The entry itself, or an empty item when there is none. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = entries.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean hasEntry(String key) {
		return entries.containsKey(key);
	}

	/**
	 * Takes a copy of each entry of the other map that this map lacks or knows less of: a cached
	 * entry knows more than an uncached one, and any status more than NONE.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		synchronized (other) {
			// Only the other map's lock is held while copying, and it is released before this
			// map's lock is taken, so two maps merging into each other can't deadlock.
			theirs = new HashMap<>(other.entries);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
				CacheItem mine = entries.get(e.getKey());
				CacheItem item = e.getValue();
				// Equal knowledge keeps this map's entry. Example: mine with status DOWNLOADED but
				// not cached (1) against theirs cached (2) is replaced, while mine cached against
				// theirs cached is kept.
				if (mine == null || knowledge(mine) < knowledge(item)) {
					// Values are copied into this map's own item, and no status listener hears of
					// the change.
					CacheItem copy = entry(e.getKey());
					copy.available = item.available;
					copy.status = item.status;
					copy.path = item.path;
					copy.progress = item.progress;
				}
			}
		}
	}

	private static int knowledge(CacheItem item) {
		return item.available ? 2 : item.status != CacheItem.Status.NONE ? 1 : 0;
	}

	/** Writes the entries to the app's private file: a count, then each entry's fields. */
	synchronized void save(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// The field order here must match load: the count, then for each entry the key,
			// available, status name, path and progress.
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeBoolean(item.available);
				out.writeUTF(item.status.name());
				out.writeUTF(item.path);
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}

	/** Reads back what save wrote; FileNotFoundException when the app has no such file. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			// A count of zero or less gives an empty map, and a key written twice ends with the
			// values read last.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readUTF());
				item.available = in.readBoolean();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.path = in.readUTF();
				item.progress = in.readInt();
			}
			return map;
		} finally {
			in.close();
		}
	}
}
