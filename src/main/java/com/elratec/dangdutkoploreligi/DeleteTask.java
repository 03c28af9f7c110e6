/*
 * An AsyncTask that deletes one file off the main thread and hands the outcome to an optional
 * listener.
 */
package com.elratec.dangdutkoploreligi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then reports the result on
 * the main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    public DeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. No path, or a null one, answers false without touching the
        // disk.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With a null listener the result is simply dropped.
        if (listener != null)
            listener.onDeleteResult(result);
    }
}
