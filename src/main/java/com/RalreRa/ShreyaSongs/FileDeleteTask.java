/*
 * A one-shot AsyncTask. doInBackground deletes the given path on a worker thread, and
 * onPostExecute passes File.delete's result to the callback on the main thread.
 */
package com.RalreRa.ShreyaSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is executed with off the main thread and reports back on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onComplete (boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask (DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground (String... paths)
    {
        // Only paths[0] is used, and a missing file yields false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute (Boolean success)
    {
        callback.onComplete(success);
    }
}
