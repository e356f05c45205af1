package com.TorriDor.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onResult(success);
    }
}
