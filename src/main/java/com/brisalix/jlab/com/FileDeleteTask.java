/*
 * Runs a file deletion off the main thread and passes true or false to the listener.
 */
package com.brisalix.jlab.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the listener, on the main thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void callback(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already gone counts as deleted, so a second delete still reports success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.callback(success);
    }
}
