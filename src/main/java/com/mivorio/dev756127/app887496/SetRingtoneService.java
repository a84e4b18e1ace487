/*
 * Handles each ringtone request on IntentService's worker thread. It picks the shared folder for
 * the requested sound type, registers a media-store entry, copies the track's bytes into it and
 * makes it the default sound. From Android 10 the bytes go through the entry's content URI; before
 * that a file is created in the public folder and its path is stored in DATA. The outcome goes out
 * as a local broadcast, so only receivers in this process hear it.
 */
package com.mivorio.dev756127.app887496;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist track to the shared ringtone, notification or alarm folder, makes it the
 * default sound of that type and broadcasts RINGTONE_SET, or ERROR if that fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev756127.app887496.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE extra means a phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            String dirName;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                dirName = Environment.DIRECTORY_ALARMS;
            } else {
                dirName = Environment.DIRECTORY_RINGTONES;
            }
            // The display name is the last path segment of the item's URI: "tracks/bell.ogg" gives
            // "bell.ogg", and its extension "ogg" is looked up for the MIME type. A name with no
            // known extension is stored as audio/mpeg.
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // Before Android 10 the app writes the file itself and names it to the media store.
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // A folder that is missing and cannot be created aborts the request before any
                // media-store entry exists.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI from insert means no entry was made, so there is nothing to write into or
            // to set as the default.
            if (uri == null) {
                throw new IOException("Media store refused " + name);
            }

            try (InputStream in = openTrack(item, folder);
                 OutputStream out = (file != null
                         ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri))) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            // The default is set only after every byte is written, so it is never set to an entry
            // whose copy threw.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Opens the item from the playlist folder in the assets, its file or its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder when one is given: folder
            // "Audio460229/list" and URI "track1.ogg" open "Audio460229/list/track1.ogg". A null
            // or empty folder opens the URI from the assets root.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        } else if (Uri.parse(item.uri).getScheme() == null) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
