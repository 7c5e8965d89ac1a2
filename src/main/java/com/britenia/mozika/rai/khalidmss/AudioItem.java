/*
 * Holds one playlist track's text fields, location and type, and decides which tracks are remote,
 * cacheable or the same as another. sameTrack compares normalized locations, while equals compares
 * every field. The Parcelable methods carry all seven fields across processes in one fixed order.
 */
package com.britenia.mozika.rai.khalidmss;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. Its type names where it comes from: an asset file, a remote file, a
 * live stream, or a playlist whose entries become tracks when it is expanded.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		FILE, URL, STREAM, PLAYLIST;

		boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type an entry of Audio235623_track_types names ("file", "url", "stream", "playlist"). */
		static Type fromName(String name) {
			// The name is trimmed and upper-cased in a fixed locale, so " Stream " becomes STREAM
			// whatever the device language; an unknown name throws IllegalArgumentException from
			// valueOf.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	String title;
	String description;
	String album;
	String artist;
	String year;
	String url;
	Type type;

	AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		// It has no URL, so it is never remote and matches no other track in sameTrack, only
		// itself.
		return new AudioItem(null, "", "", Type.FILE);
	}

	boolean isAsset() {
		return type == Type.FILE;
	}

	/** Remote files can be downloaded into the cache; live streams never end, so they can't. */
	boolean isCacheable() {
		return type == Type.URL;
	}

	boolean hasShareableUrl() {
		return isRemote(url);
	}

	/** An http or https location. */
	static boolean isRemote(String location) {
		return location != null && (location.startsWith("http://") || location.startsWith("https://"));
	}

	/** A URL without surrounding blanks, scheme or trailing slashes, so equal locations compare equal. */
	static String normalizeUrl(String url) {
		return url == null ? "" : url.trim().replaceFirst("^[A-Za-z]+://", "").replaceFirst("/+$", "");
	}

	static boolean sameTrack(AudioItem a, AudioItem b) {
		// The same object, two nulls included, counts as one track; otherwise both need a URL, and
		// case is ignored.
		return a == b || (a != null && b != null && a.url != null && b.url != null
				&& normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year) && type == other.type;
	}

	@Override
	public int hashCode() {
		// Only fields that equals also compares feed the hash, so equal items hash alike.
		return Arrays.hashCode(new Object[] { url, title, type });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The read order must stay that of writeToParcel; the type starts null and is read
			// last, as it was written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
