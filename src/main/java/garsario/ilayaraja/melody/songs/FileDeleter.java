/*
 * An AsyncTask that deletes one file and hands the outcome to a callback; AudioCacheMap uses it
 * when it drops an item.
 */
package garsario.ilayaraja.melody.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then reports on the main
 * thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; File.delete returns false for a missing file or for a
        // directory that is not empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread, after the delete has finished.
        callback.onComplete(success);
    }
}
