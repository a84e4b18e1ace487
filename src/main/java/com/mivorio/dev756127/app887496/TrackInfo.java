/*
 * Holds a track's artist, album and year as read from a MediaMetadataRetriever that already has
 * its data source set.
 */
package com.mivorio.dev756127.app887496;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track; a missing tag is an empty string.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for an absent tag, and mapping it to "" lets callers show
        // every field unchecked.
        String value = retriever.extractMetadata(key);
        return (value != null ? value : "");
    }
}
