/*
 * Gives each subclass a single job: work runs on an AsyncTask, the action it returns is broadcast
 * back with the start's extras, and the service stops itself after the newest start's work.
 * onDestroy cancels the tasks still pending, and each cancelled task answers with cancelledAction.
 * The tasks set is touched only on the main thread, from onStartCommand, onPostExecute and
 * onDestroy.
 */
package garsario.ilayaraja.melody.songs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. The work of each start runs off
 * the main thread, one start after another, and is answered by a local broadcast that carries the
 * start's extras. A service stopped before a start's work ends answers it with its CANCELLED
 * action instead of the result.
 */
abstract class CacheFileService extends Service
{
    /**
     * Broadcast in place of work's action for a task that onDestroy cancelled.
     */
    private final String cancelledAction;

    /**
     * True for services started with startForegroundService, which must call startForeground soon
     * after they start.
     */
    private final boolean foreground;

    /**
     * Tasks started and not yet finished, kept so that onDestroy can cancel them.
     */
    private final Set<AsyncTask<Void, Void, String>> tasks = new HashSet<>();

    CacheFileService(String cancelledAction, boolean foreground)
    {
        this.cancelledAction = cancelledAction;
        this.foreground = foreground;
    }

    /**
     * Does the work of one start off the main thread and returns the action that answers it.
     */
    abstract String work(Intent intent);

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * The tasks run in the order they start, so stopSelf(startId) stops the service only after the
     * last start's work. The foreground notification's id differs from the download
     * notification's, so that ending this one leaves that one shown.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        if (true == foreground)
        {
            // Called at every start, before the task exists, because a service started with
            // startForegroundService must call it soon after starting.
            startForeground( R.id.audio_cache_notification, new NotificationCompat.Builder
                (this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build() );
        }
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... nothing)
            {
                // Runs on AsyncTask's background thread; the intent is the one this start
                // delivered.
                return work(intent);
            }

            @Override
            protected void onPostExecute(String action)
            {
                // Removed first, so that onDestroy, which may follow stopSelf, does not cancel a
                // task that has already answered.
                tasks.remove(this);
                answer(intent, action);
                // stopSelf(startId) does nothing while a later start is outstanding, so only the
                // last start's task stops the service.
                stopSelf(startId);
            }

            @Override
            protected void onCancelled(String action)
            {
                // AsyncTask calls this instead of onPostExecute once cancel has been called, so
                // the computed action is dropped and the stop is reported.
                answer(intent, cancelledAction);
            }
        };
        tasks.add(task);
        task.execute();
        // Not restarted if killed, so a start whose work was lost is never answered.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        for (AsyncTask<Void, Void, String> task : tasks)
        {
            // cancel(false) does not interrupt a running work call; it finishes, and its result
            // goes to onCancelled.
            task.cancel(false);
        }
        super.onDestroy();
    }

    private void answer(Intent intent, String action)
    {
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the start, so receivers can tell which FILENAME or KEY the answer
        // is for.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
