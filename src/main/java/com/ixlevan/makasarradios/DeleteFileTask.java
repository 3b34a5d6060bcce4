package com.ixlevan.makasarradios;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and hands the result to its callback on the main thread. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onFileDeleted(Boolean result);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onFileDeleted(result);
    }
}
