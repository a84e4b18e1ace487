/*
 * Reads a track's artist, album and year tags from its URL on AsyncTask's background thread, then
 * hands the resulting TrackInfo to the listener on the main thread.
 */
package com.mivorio.dev756127.app887496;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoListener listener;

    public RemoteInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A URL the retriever cannot open ends here, so the listener gets null instead of the
            // task failing.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
