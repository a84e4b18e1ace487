package com.mivorio.dev756127.app887496;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (7.html) of the server a live stream's URL points at.
 */
public class Downloader extends TrackInfoTask<String, StreamInfo> {
    /** The server could not be reached or read. */
    public static final int ERROR_CONNECTION = -1;
    public static final int ERROR_CANCELLED = -2;
    /** The page was not a SHOUTcast status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Called on the main thread. After a failure onError comes first, then onStreamInfo(null).
     */
    public interface DownloadListener {
        void onStreamInfo(StreamInfo streamInfo);

        /**
         * @param url the stream URL whose status page failed
         */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    /**
     * Set only on failure in doInBackground and read in onPostExecute.
     */
    private int error;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        url = params[0];
        try {
            // Resolving "/7.html" against the stream URL keeps its scheme, host and port but
            // replaces the whole path.
            HttpURLConnection connection
                    = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // SHOUTcast serves the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // Checking isCancelled() between reads stops the transfer soon after a cancel
                // instead of reading the whole page.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    page.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            StreamInfo info = StreamInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                error = ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, error);
        }
        listener.onStreamInfo(info);
    }

    @Override
    protected void onCancelled() {
        // A cancel gives only onError; no onStreamInfo call follows it.
        listener.onError(url, ERROR_CANCELLED);
    }
}
