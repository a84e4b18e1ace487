package com.mivorio.dev756127.app887496;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener may be null when nobody needs the result.
        if (listener != null)
            listener.onDeleted(success);
    }
}
