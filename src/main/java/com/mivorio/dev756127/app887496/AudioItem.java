package com.mivorio.dev756127.app887496;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist. The uri is an asset name in the playlist folder, a file path or a URL. */
public class AudioItem implements Parcelable {

	/** Track types as named in the track_types arrays (asset, file, remote, live_stream). */
	public enum TrackType {
		ASSET, FILE, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() { return this == LIVE_STREAM; }

		static TrackType parse(String name) {
			// Trims and upper-cases, so " live_stream " parses as LIVE_STREAM. An unknown name
			// throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public String description;
	public String uri;
	public TrackType type = TrackType.ASSET;
	/** A live stream's station text, when known; Audio460226's share text adds it. */
	public String shoutcast;

	public AudioItem() {
	}

	public boolean isAsset() { return type == TrackType.ASSET; }

	/** True when the track has a link on the web, which can be shared. */
	public boolean isRemote() { return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM; }

	/** True when the track is a remote file that may be kept in the audio cache. */
	public boolean isCacheable() { return type == TrackType.REMOTE; }

	public boolean isSameAs(AudioItem other) {
		// Items match on type, uri and title only, and other fields are ignored. TextUtils.equals
		// treats two nulls as equal.
		return other != null && type == other.type && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same, and one null does not.
		return a == b || (a != null && a.isSameAs(b));
	}

	public static AudioItem empty() { return new AudioItem(); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// shoutcast is not in the parcel. The order here must match createFromParcel.
		out.writeStringArray(new String[] {title, artist, album, year, genre, description, uri, type.name()});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] s = in.createStringArray();
			AudioItem item = new AudioItem();
			item.title = s[0];
			item.artist = s[1];
			item.album = s[2];
			item.year = s[3];
			item.genre = s[4];
			item.description = s[5];
			item.uri = s[6];
			// The type is stored by its exact enum name, so valueOf reads it rather than parse.
			item.type = TrackType.valueOf(s[7]);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
