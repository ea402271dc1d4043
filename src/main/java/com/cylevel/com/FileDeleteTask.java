package com.cylevel.com;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path given to execute() and reports the result on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. A missing file gives false, unlike AudioCacheMap, which counts a
        // file already gone as deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // AsyncTask runs this on the main thread.
        callback.onDeleteFinished(success);
    }
}
