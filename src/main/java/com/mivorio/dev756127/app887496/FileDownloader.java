package com.mivorio.dev756127.app887496;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
public class FileDownloader
    extends IntentService
{

    /**
     * A {@link FileDownloadHelper.DownloadListener} used to listen for
     * progress notifications for a specific "from" location, and send out notifications via
     * local broadcasts.
     */
    private final class ProgressReporter
        implements FileDownloadHelper.DownloadListener
    {
        /**
         * The URL from which the file is being downloaded (for which progress
         * is being reported).
         */
        private String fromUri;

        /**
         * A copy of the {@link Intent} object from which this object was created,
         * in order to pass any additional extras provided to the service.
         */
        private Intent originalIntent;

        /**
         * Flag representing whether the download for this
         * specific "from" location has been cancelled or not.
         */
        volatile boolean cancelled;

        /**
         * The total number of bytes being downloaded.
         */
        private long totalBytes;

        /**
         * Create a new ProgressReporter object for the given fromUri.
         *
         * @param fromUri The "from" URL whose progress will be reported on.
         * @param intent The original {@link Intent} provided to the service.
         */
        ProgressReporter(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int getBufferSize()
        {
            // The buffer is 5% of the total size, with a floor of 2 MiB. For example, 100 MB gives
            // 5 MB, but 10 MB gives 512 KB and so uses the 2 MiB floor. While totalBytes is still
            // zero, the floor applies.
            int bufferSize = (int)(totalBytes * 0.05);
            return Math.max(bufferSize, 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes)
        {
            // No progress broadcasts are sent once the download has been cancelled. Returning true
            // tells the helper to stop.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    // Intent Extras Keys.
    public static final String EXTRA_TO_PATH = "com.mivorio.dev756127.app887496.extra.TO_PATH";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev756127.app887496.extra.FROM_URI";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev756127.app887496.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev756127.app887496.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev756127.app887496.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev756127.app887496.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev756127.app887496.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev756127.app887496.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev756127.app887496.extra.OVERWRITE";

    // Intent Actions.
    public static final String ACTION_CANCEL = "com.mivorio.dev756127.app887496.FileDownloader.action.CANCEL";

    // Broadcast Actions.
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev756127.app887496.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev756127.app887496.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev756127.app887496.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev756127.app887496.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev756127.app887496.FileDownloader.broadcast.CANCELLED";

    /**
     * These fields are written by onStartCommand on the main thread and read on the worker thread,
     * so they are volatile.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;
    /**
     * This reporter is replaced for each download, so a cancel affects only the reporter currently
     * in use.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Downloads the file at <code>fromUri</code> to <code>toPath</code>, replacing any existing
     * file if <code>overwrite</code> is set, and performing broadcasts via
     * {@link LocalBroadcastManager#sendBroadcast(android.content.Intent)}
     * when required.
     *
     * @param fromUri The URI of the file to download.
     * @param toPath The local file path to save the downloaded file to.
     * @param acceptableMimeTypes The accept header value to use for the download.
     * @param unacceptableMimeTypes A collection of unacceptable MIME types, that is
     *                              MIME types that should not be downloaded.
     * @param overwrite Whether an existing file should be downloaded again.
     * @param originalIntent The original intent, whose extras will be included in the broadcasts.
     * @return The downloaded file, or null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptableMimeTypes,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent)
    {
        boolean success = false;
        File toFile = null;
        if ((fromUri != null) && (toPath != null)) {
            toFile = new File(toPath);
            // When the destination is a directory, a file name is taken from the URL. A failure
            // here throws, which is not caught as an IOException.
            if (toFile.isDirectory()) {
                // Guess the filename from the URL.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(
                        R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // Don't overwrite.
            if (!overwrite && toFile.exists()) {
                success = true;
            }
            else {
                // Obtain a WifiLock for the duration of the download.
                final WifiManager wifiManager =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // With reference counting off, a single release in the finally block is
                        // enough, however many times the lock was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If acquiring the lock fails, the error is logged and the download
                            // goes ahead without the lock.
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
                    // The reporter gets its own copy of the intent, so later changes to the
                    // original do not reach progress broadcasts.
                    progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
                    // A cancel that came before the reporter was in place stops it too.
                    if (cancelled) {
                        progressListener.cancelled = true;
                    }
                    FileDownloadHelper.downloadFile(
                        fromUri, toFile, acceptableMimeTypes, unacceptableMimeTypes,
                        progressListener
                    );
                    // A cancelled download may also end up here, so the caller checks the
                    // cancelled flag before it checks the returned file.
                    success = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException turns into an error broadcast, and the method returns null.
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                }
                finally {
                    // Checking isHeld avoids releasing a lock that was never acquired because
                    // acquire threw.
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            }
        }
        return success ? toFile : null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // DOWNLOADING BROADCAST METHODS///////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Broadcast the {@link #BROADCAST_DOWNLOADING} message.
     *
     * @param fromUri The URI of the file being downloaded.
     * @param toPath The local file path the file is being saved to.
     * @param originalIntent The original intent sent to <code>onHandleIntent</code>, whose extras,
     *                       if any, will be included in the broadcast.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // CANCELLED BROADCAST METHODS/////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Broadcast the {@link #BROADCAST_CANCELLED} message.
     *
     * @param fromUri The URI of the file being downloaded (for which the cancellation is being
     *                broadcast).
     * @param originalIntent The intent whose extras, if any, will be included in the broadcast.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ERROR BROADCAST METHODS/////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Broadcast the {@link #BROADCAST_ERROR} message.
     *
     * @param fromUri The URI of the file being downloaded (for which the error is being broadcast).
     * @param errorMessage The message describing the error.
     * @param originalIntent The original intent sent to <code>onHandleIntent</code>, whose extras,
     *                       if any, will be included in the broadcast.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // LIFECYCLE METHODS///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The flag is set on the field and on the active reporter, so that a download still
        // running on the worker thread stops at its next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Carry out the downloading of the file at the URL provided in the given intent, and send out
     * broadcasts once complete.
     *
     * @param originalIntent The incoming intent containing the download request parameters, such
     *                       as: the URL of the file to download, where to save it, the accept
     *                       header, unacceptable MIME types, whether to overwrite any existing
     *                       file, and any additional extras to include in the broadcasts.
     */
    @Override
    protected void onHandleIntent(final Intent originalIntent)
    {
        // Cancel requests were handled in onStartCommand; they reach the queue only to end there.
        if (ACTION_CANCEL.equals(originalIntent.getAction())) {
            return;
        }
        fromUri = originalIntent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 means none was given, and it turns off the timestamp check for cancel
        // requests.
        timestamp = originalIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = originalIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptableMimeTypes = originalIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
            originalIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // If no overwrite extra is given, an existing file is downloaded again.
        boolean overwrite = originalIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Missing parameters lead to an error broadcast, and nothing is downloaded.
        if ((fromUri == null) || (toPath == null)) {
            String errorMessage = getString(R.string.error_invalid_parameters);
            broadcastError(fromUri, errorMessage, originalIntent);
        }
        else {
            File downloadedFile = downloadFile(
                fromUri,
                toPath,
                acceptableMimeTypes,
                unacceptableMimeTypes,
                overwrite,
                originalIntent
            );

            // Cancelled.
            if (cancelled) {
                broadcastCancelled(fromUri, originalIntent);
            }
            // Success.
            else if (downloadedFile != null) {
                String downloadedPath = downloadedFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, downloadedPath);
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Cancel requests are handled here on the main thread. They cannot wait in the queue for
     * onHandleIntent, because the worker thread is busy with the download being cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // Download cancel request.
                if (action.equals(ACTION_CANCEL)) {
                    String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean validTimestamp = true;
                    // A cancel is ignored only when both timestamps are set and the cancel is
                    // older than the current request, so a stale cancel cannot stop a newer
                    // download of the same URI.
                    if ((cancelTimestamp != 0) && (timestamp != 0) &&
                        (cancelTimestamp < timestamp) ) {
                        validTimestamp = false;
                    }
                    // A request without a URI cancels regardless of its timestamp.
                    if ((cancelFromUri == null) ||
                        ((cancelFromUri.length() > 0) && cancelFromUri.equals(fromUri) &&
                            validTimestamp)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        // stopSelf leads to onDestroy, which sets the cancelled flags again.
                        stopSelf();
                    }
                }
            }
        }
        // The base class queues every intent, including cancel requests, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // PROGRESS BROADCAST METHODS//////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Broadcast the {@link #BROADCAST_PROGRESS} message.
     *
     * @param fromUri The URI of the source file that is being downloaded.
     * @param progressBytes The number of bytes downloaded at this point in time.
     * @param totalBytes The total number of bytes being downloaded.
     * @param originalIntent The intent whose extras, if any, will be included in the broadcast.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                   Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }
}
