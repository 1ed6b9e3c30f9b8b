/*
 * doInBackground keeps trying the remaining paths after a failure, and onPostExecute hands the
 * result to the callback on the main thread.
 */
package com.Galrovo.songs.safouanee;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background, then tells the callback on the main thread whether
 * every one of them was deleted.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public DeleteFilesTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths) {
            // File.delete returns false for a file that is already missing, so that counts as a
            // failure; an empty paths array gives true.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // The callback must be non-null.
        callback.onComplete(success);
    }
}
