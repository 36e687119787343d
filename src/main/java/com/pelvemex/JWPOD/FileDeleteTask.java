/*
 * Deletes one file on a background thread and reports on the main thread whether File.delete
 * succeeded.
 */
package com.pelvemex.JWPOD;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread; the callback gets the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, so execute needs at least one; a missing file yields false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
