/*
 * Describes one playable track by its uri, display text and source type, with helpers that decide
 * how it is opened and shared. Two items count as the same track when their uri and type match,
 * whatever their display fields say. The parcel form writes all seven fields in a fixed order and
 * stores the type by name, allowing null for the strings and for the type.
 */
package com.selnoria.ML.ringtone.aja;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. It travels as an intent extra and in saved instance state, so it is
 * Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The codes in the track_types arrays are these names in lower case.
	 */
	public enum Type {
		/** A file in the app's assets, under the playlist folder. */
		ASSET,
		/** A remote file that can be downloaded to the cache. */
		FILE,
		/** A live stream. */
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * Shared "no item" value; it matches no real track.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Every call returns the same instance, so a change to its public fields would be seen by
	 * every caller.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isDownloadable() {
		return type == Type.FILE;
	}

	/**
	 * An asset's uri is only a path inside the app, so only other tracks have an address worth
	 * sharing.
	 */
	public boolean hasShareableUri() {
		return !isAsset();
	}

	/**
	 * Same track: the same uri and type.
	 */
	public boolean isSameAs(AudioItem other) {
		// Objects.equals lets two null uris match. Example: two ASSET items with uri "a.mp3" are
		// the same track even when their titles differ.
		return other != null && Objects.equals(uri, other.uri) && type == other.type;
	}

	/**
	 * Like isSameAs, but either item may be null; two nulls are the same.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The first three strings come back as uri, title and description, because Java
			// evaluates arguments left to right in the order writeToParcel wrote them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String type = in.readString();
			// A null name restores a null type, mirroring writeToParcel.
			item.type = type != null ? Type.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
