package com.miletia.peacocksounds.peacockcall;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its listener on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface FileDeleteListener
    {
        /** @param res true when every file is gone */
        void onDeleted(boolean res);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean all = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                all = false;
            }
        }
        return all;
    }

    @Override
    protected void onPostExecute(Boolean res) {
        if (listener != null) {
            listener.onDeleted(res);
        }
    }
}
