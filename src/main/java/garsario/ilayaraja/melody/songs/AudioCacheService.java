/*
 * Runs a background service that keeps a map of downloaded audio items, starts downloads, deletes
 * files and has the map saved and loaded by separate services, reporting each event to the rest of
 * the app as local broadcasts. Commands arrive through onStartCommand actions or through the
 * binder returned by onBind. The work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater, whose result broadcasts come back to the four inner receivers registered
 * in onCreate. Maps live in a static registry keyed by file name that outlives any one service
 * instance, and currentCache with currentFileName select the one in use. Each started download
 * raises activeDownloads and joins pendingDownloads, and each counted finishing event lowers the
 * count; when it reaches zero the map is saved if lastChangeTime is newer than lastSaveTime and
 * the service leaves the foreground.
 */
package garsario.ilayaraja.melody.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every broadcast this service sends or listens for goes through LocalBroadcastManager, so it
 * reaches only receivers registered inside this app's process.
 */
public class AudioCacheService extends Service implements CacheListener
{
    /**
     * Null until onCreate runs, and every broadcast and receiver registration in this class goes
     * through it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered once in onCreate, guarded by a null check so a
     * second registration can't happen, and is unregistered and cleared in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry of maps by file name, shared by every instance of the service because it is static.
     * It is created on the first putCache, so getCache returns null until then; as a
     * ConcurrentHashMap, its get and put can run on different threads without external locking.
     */
    private static Map<String,AudioCacheMap> caches;

    private CacheStatusListener statusListener;

    /**
     * Passed as the size argument, through defaultCacheSize, whenever this class builds a fresh
     * AudioCacheMap.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Number of foreground-notification starts not yet matched by a finishing event. It is raised
     * in startForegroundNotification, lowered by downloader and updater results for counted
     * downloads, and clamped at 0; the decrement that reaches 0 saves if changed and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * URIs of downloads this service is tracking. Set back to null whenever it becomes empty, so
     * null and empty both mean nothing is pending, and isPending handles both; adding the same URI
     * twice keeps one entry.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once by getNotificationBuilder and reused, so text and progress set for one update
     * stay on it until a later call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Wall-clock millis. Both this and lastChangeTime start at 0, so a fresh instance counts as
     * unchanged until a status change, load or merge bumps lastChangeTime.
     */
    private long lastSaveTime;

    /**
     * Bumped by every status change reported to cacheItemListener and by each applied load or
     * merge; isChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Taken when the save in flight starts and stamped as lastSaveTime when it succeeds, so a
     * change made while it runs still counts as unsaved.
     */
    private long savingStartTime;

    /**
     * Names of the save and the load in flight, used to refuse starting the same name twice and to
     * ignore results for other names. An empty string means none; they stay null until onCreate
     * sets them, and equals against null returns false in startSaver and loadFile.
     */
    private String savingFileName, loadingFileName;

    /**
     * Name the map in use is registered and saved under. startSaver and loadFile ignore an empty
     * name, so before setCurrentFile runs nothing is saved or loaded for it.
     */
    String currentFileName = "";

    private String pendingFileName = "";

    /**
     * Handed to every map this service builds or adopts; turns the map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast with the key and a formatted message naming
     * the path.
     */
    private AudioCacheMap.MapDeleteCallback mapDeleteListener = new AudioCacheMap.MapDeleteCallback()
    {
        @Override
        public void onDeleted(String key, String path, boolean success)
        {
            if (true == success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage
                    (key, getString(R.string.unable_to_delete_file, path) );
            }
        }
    };

    /**
     * Built when the instance is constructed, before onCreate. It must stay below
     * mapDeleteListener in the source, because field initializers run in textual order and that
     * listener would still be null otherwise; cacheItemListener comes later, so it is attached in
     * onCreate instead.
     */
    AudioCacheMap currentCache = new AudioCacheMap
        (defaultCacheSize(), mapDeleteListener);


    /**
     * Attached as statusListener to each map this service selects. Each change bumps
     * lastChangeTime, which is what lets saveIfChanged write, and is rebroadcast as STATUS_CHANGE
     * carrying the status constant's name and the file.
     */
    private CacheStatusListener cacheItemListener = new CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            String action = "garsario.ilayaraja.melody.songs.AudioCache.broadcast.STATUS_CHANGE";
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra
                ("garsario.ilayaraja.melody.songs.extra.STATUS", status.name() );
            intent.putExtra
                ("garsario.ilayaraja.melody.songs.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if (null != statusListener)
            {
                statusListener.onStatusChanged(file, status);
            }
        }
    };


    static int defaultCacheSize() { return DEFAULT_CACHE_SIZE; }


    /**
     * Each call raises activeDownloads by one and posts the same notification id, so concurrent
     * downloads share one notification while each start must later be matched by exactly one
     * decrement.
     */
    private void startForegroundNotification(Notification note)
    {
        activeDownloads ++;
        startForeground( R.id.audio_download_notification, note );
    }

    
    /**
     * Registers cache under name, or removes the entry when cache is null; a null or empty name is
     * ignored. A name that already has a map is replaced, so the earlier map is no longer
     * reachable through getCache.
     */
    public static void putCache(String name, AudioCacheMap cache)
    {
        if (null != name && name.length() > 0)
        {
            if (null == caches)
            {
                caches = new ConcurrentHashMap<>();
            }
            if (null != caches)
            {
                if (null != cache)
                {
                    caches.put(name, cache);
                }
                else
                {
                    caches.remove(name);
                }
            }
        }
    }

    
    /**
     * Registers the map under name and puts only the name in the intent for AudioCacheSaver,
     * leaving the map reachable through getCache. Skips a null or empty name, a null map and a
     * name already being saved. Only one save is tracked, so starting a different name replaces
     * savingFileName and savingStartTime, and a later result for the earlier name no longer
     * matches and is dropped.
     */
    private void startSaver(String name, AudioCacheMap cache)
    {
        if (null != name && name.length() > 0
            && null != cache && false == name.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(name, cache);
            intent.putExtra
                ("garsario.ilayaraja.melody.songs.extra.FILENAME", name);
            // Both are set before the saver is started, so any SAVED result is checked against
            // this name and this start time.
            savingFileName = name;
            savingStartTime = System.currentTimeMillis();
            // startForegroundService on Android 8 and later and plain startService before, so on
            // newer versions the saver must post its own foreground notification promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Returns null for a null or empty name, before the first putCache, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String name)
    {
        AudioCacheMap result = null;
        if (null != name && name.length() > 0 && null != caches)
        {
            result = caches.get(name);
        }
        return result;
    }


    /**
     * Stores true under the key "notfound_" plus the file name in private SharedPreferences named
     * after this class's simple name. apply writes in the background, so the call returns before
     * the value reaches storage; a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String file)
    {
        if (null != file && file.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences
                (AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor)
                {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Starts a save of the map in use under currentFileName only when something changed after the
     * last successful save; it runs when the download count drops to 0 and from onDestroy.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            startSaver(currentFileName, currentCache);
        }
    }


    /**
     * Sent by download in place of starting a download when the item is cached and its file
     * exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        String action =
            "garsario.ilayaraja.melody.songs.AudioCache.broadcast.ALREADY_IN_CACHE";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.FROM_URI", fromUri);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Strictly greater: a change stamped in the same millisecond as the start of the last
     * successful save counts as saved. Example: lastSaveTime 100 with lastChangeTime 100 gives
     * false, while lastChangeTime 101 gives true.
     */
    private boolean isChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }


    /**
     * The channel id must match the one created in onCreate, since on Android 8 and later a
     * notification posted to a channel that does not exist is not shown. Built from the
     * application context with the system download icon, alerting only once and marked ongoing.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (null == notificationBuilder)
        {
            Context context = getApplicationContext();
            String channel = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder
                (context, channel)
                    .setContentTitle( getString(R.string.status_downloading) )
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Creates the set on first use; the receivers set it back to null when their removals empty
     * it.
     */
    private void addPendingDownload(String fromUri)
    {
        if (null == pendingDownloads)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new CacheServiceBinder wrapping this instance.
        return new CacheServiceBinder<>(this);
    }


    /**
     * Prepares, in order, the broadcast manager, the NetworkChecker context, the notification
     * channel, the map in use with its status listener and the four receivers. The system calls
     * onCreate before onStartCommand or onBind, so all of these are in place for the first
     * command.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here so it is already in place when download and deleteItem call
        // NetworkChecker.isAvailable.
        NetworkChecker.context = getApplicationContext();
        notificationManager = ((NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE) );

        // Notification channels exist only from Android 8; on earlier versions NotificationCompat
        // ignores the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            String channelName = getString
                (R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel
                (channelId, channelName, importance);

            // Low importance with no lights, vibration, badge or lock-screen content keeps the
            // download notification quiet. Once a channel exists, creating it again with the same
            // id leaves these behaviors unchanged, so edits here reach only devices where the
            // channel is new.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }


        // Replaces the map when it is null or is AudioCacheMap.defaultInstance, so the listener
        // below isn't attached to that default object.
        if (null == currentCache
            || AudioCacheMap.defaultInstance == currentCache)
        {
            currentCache = new AudioCacheMap
                (defaultCacheSize(), mapDeleteListener);
        }
        // Attached here because cacheItemListener is initialized after currentCache, so the field
        // initializer could not pass it.
        currentCache.statusListener = cacheItemListener;

        if (null == downloaderReceiver)
        {
            IntentFilter filter = new IntentFilter
                ("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.ERROR");
            // CATEGORY_DEFAULT is listed because an intent matches a filter only when every
            // category it carries is in the filter, and this class adds that category to each
            // broadcast it sends.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver)
        {
            IntentFilter filter = new IntentFilter
                ("garsario.ilayaraja.melody.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("garsario.ilayaraja.melody.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("garsario.ilayaraja.melody.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight names start empty together with their receivers, and onDestroy
                // empties them again when unregistering.
                savingFileName = "";
            }
        }

        if (null == loaderReceiver)
        {
            IntentFilter filter = new IntentFilter
                ("garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // AudioCacheUpdater is started by FileDownloaderReceiver only for downloads whose cache
        // file is not the one in use, and its results arrive here.
        if (null == updaterReceiver)
        {
            IntentFilter filter = new IntentFilter
                ("garsario.ilayaraja.melody.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("garsario.ilayaraja.melody.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("garsario.ilayaraja.melody.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }


    /**
     * Unregisters the receivers first, so no result arriving during teardown touches the map, then
     * saves if changed, then detaches the listeners and drops the map. The save must come before
     * currentCache is nulled, because startSaver skips a null map; its result can no longer reach
     * this instance, so lastSaveTime is not updated for it.
     */
    @Override
    public void onDestroy()
    {
        if (null != downloaderReceiver)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (null != currentCache)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    /**
     * Dispatches on the intent's action; an unlisted action does nothing. Each call returns
     * START_NOT_STICKY, so if the system kills the process the service is not recreated unless
     * start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int result = Service.START_NOT_STICKY;
        final String action = intent.getAction();
        if (action.equals("garsario.ilayaraja.melody.songs.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("garsario.ilayaraja.melody.songs.AudioCache.action.SAVE_CACHE"))
        {
            // An empty or missing FILENAME falls back to currentFileName; if both are empty,
            // startSaver ignores the name and nothing is saved.
            String fileName = intent.getStringExtra
                ("garsario.ilayaraja.melody.songs.extra.FILENAME");
            if (null == fileName || fileName.length() == 0)
            {
                if (null != currentFileName && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when isChangedSinceSave is true;
            // without it the save is forced.
            boolean onlyIfChanged = intent.getBooleanExtra
                ("garsario.ilayaraja.melody.songs.extra.ONLY_IF_CHANGED", false);
            if (false == onlyIfChanged || isChangedSinceSave())
            {
                saveToCache(fileName);
            }
        }
        else if (action.equals("garsario.ilayaraja.melody.songs.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as for saving; loadFile then ignores a name that is still empty or is
            // already being loaded.
            String fileName = intent.getStringExtra
                ("garsario.ilayaraja.melody.songs.extra.FILENAME");
            if (null == fileName || fileName.length() == 0)
            {
                if (null != currentFileName && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        }
        else if (action.equals("garsario.ilayaraja.melody.songs.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("garsario.ilayaraja.melody.songs.AudioCache.action.DOWNLOAD"))
        {
            // The extras map one to one onto download's parameters: missing booleans default to
            // false and a missing AUTOPLAY_INTENT is null.
            String fromUri = intent.getStringExtra
                ("garsario.ilayaraja.melody.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra
                ("garsario.ilayaraja.melody.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra
                ("garsario.ilayaraja.melody.songs.extra.AUTOPLAY", false);
            
            PendingIntent autoplayIntent = intent.getParcelableExtra
                ("garsario.ilayaraja.melody.songs.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("garsario.ilayaraja.melody.songs.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra
                ("garsario.ilayaraja.melody.songs.extra.FROM_URI");
            // The boolean result is dropped here, so callers of this action learn the outcome only
            // through item status and broadcasts.
            deleteItem(fromUri);
        }
        return result;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }


     /**
      * Saves the map in use under the given name whether or not it changed, subject to
      * startSaver's checks.
      */
     final void saveToCache(final String file)
     {
        startSaver(file, currentCache);
    }


     /**
      * The item setters forward to the map in use and do nothing once onDestroy has cleared
      * currentCache.
      */
     public final void setItemSize(String file, int size)
     {
        if (null != currentCache)
        {
            currentCache.setItemSize(file, size);
        }
    }


    public final void setItemProgress(String file, int progress, CacheItem.Status status)
    {
        if (null != currentCache)
        {
            currentCache.setItemProgress(file, progress, status);
        }
    }


     public final void setItemStatus(String file, CacheItem.Status status)
     {
        if (null != currentCache)
        {
            currentCache.setItemStatus(file, status);
        }
    }


     public final void setItemFlag(String file, boolean flag)
     {
        if (null != currentCache)
        {
            currentCache.setItemFlag(file, flag);
        }
    }


    /**
     * Switches the map in use to the one registered under fileName. With none registered, a fresh
     * empty map is registered under that name and a load is started, and the previous map's
     * entries are not carried over. With one registered, it gets this service's listeners and,
     * when merge is set, the previous map is merged into it. currentFileName is updated last in
     * both cases.
     */
    final void setCurrentFile(String fileName, boolean merge)
    {
        AudioCacheMap cache = getCache(fileName);
        if (null == cache)
        {
            currentCache = new AudioCacheMap
                (defaultCacheSize(), mapDeleteListener);
            currentCache.statusListener = cacheItemListener;
            putCache(fileName, currentCache);
            // The loaded contents arrive later in AudioCacheLoaderReceiver's LOADED branch.
            // currentFileName is set below before that broadcast can be delivered, which is what
            // lets that branch accept the result as the file in use.
            loadFile(fileName);
        }
        else
        {
            cache.deleteListener = mapDeleteListener;
            cache.statusListener = cacheItemListener;
            // Merging is skipped when the registered map is already the one in use, since that
            // would merge a map into itself.
            if (true == merge && null != currentCache && cache != currentCache)
            {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }


    /**
     * Starts AudioCacheLoader unless the name is empty or already loading. Only one load is
     * tracked, so starting another name replaces loadingFileName; the earlier load's result is
     * then ignored unless its name is currentFileName.
     */
    final void loadFile(String fileName)
    {
        if (null != fileName && fileName.length() > 0)
        {
            if ( false == fileName.equals(loadingFileName) )
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra
                    ("garsario.ilayaraja.melody.songs.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }


    /**
     * Reports a finished delete with the item's key as FROM_URI and its former path; sent by
     * deleteItem and by the map's delete callback.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        String action = "garsario.ilayaraja.melody.songs.AudioCache.broadcast.DELETED";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.FROM_URI", fromUri);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Reports a finished download; sent by FileDownloaderReceiver for items of the map in use and
     * by AudioCacheUpdaterReceiver for updater results.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        String action = "garsario.ilayaraja.melody.songs.AudioCache.broadcast.DOWNLOADED";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.FROM_URI", fromUri);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent after a load replaces the map in use or merges another file into it, with the name of
     * the file that was loaded.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        String action = "garsario.ilayaraja.melody.songs.AudioCache.broadcast.LOADED";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }


     /**
      * Shared by save and load cancellations, so listeners tell them apart only by the file name.
      */
     final void broadcastCancelled(String fileName)
     {
        Intent intent = new Intent();
        String action = "garsario.ilayaraja.melody.songs.AudioCache.broadcast.CANCELLED";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }


     /**
      * Carries an empty FILE extra and no message, so listeners can't tell which file failed; used
      * for save and load errors and for download errors without a message.
      */
     final void broadcastError()
     {
        Intent intent = new Intent();
        String action = "garsario.ilayaraja.melody.songs.AudioCache.broadcast.ERROR";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }


     /**
      * Uses the same action as broadcastError, so listeners tell the two apart by the
      * ERROR_MESSAGE extra and the non-empty FILE key.
      */
     final void broadcastErrorMessage(String key, String message)
     {
        Intent intent = new Intent();
        String action = "garsario.ilayaraja.melody.songs.AudioCache.broadcast.ERROR";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.ERROR_MESSAGE", message);
        intent.putExtra
            ("garsario.ilayaraja.melody.songs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }


     /**
      * False when nothing is pending or fromUri is null.
      */
     final boolean isPending(String fromUri)
     {
        return (null != pendingDownloads
            && null != fromUri && pendingDownloads.contains(fromUri) );
    }


     /**
      * Returns true when the URI is already pending (nothing new starts), when it is cached with
      * its file present (ALREADY_IN_CACHE is sent instead) or when a download was started. Returns
      * false when there is no map, fromUri is null or empty, or there is no network. With
      * overwrite set, the cache check is skipped and the file is fetched again.
      */
     public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
     {
        boolean result = true;
        if (false == isPending(fromUri))
        {
            if (null == currentCache)
            {
                result = false;
            }
            else
            {
                if (null != fromUri && fromUri.length() > 0)
                {
                    boolean doDownload = true;
                    // A cached entry whose file is gone from disk falls through and is downloaded
                    // again, even without overwrite.
                    if (false == overwrite && currentCache.isCached(fromUri))
                    {
                        String toPath = currentCache.getItemPath(fromUri);
                        final File file = new File(toPath);
                        if (file.exists())
                        {
                            doDownload = false;
                            currentCache.setItemStatus
                                (fromUri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                        }
                    }
                    if (true == doDownload)
                    {
                        // Without a network the item's status is left as it was and false is
                        // returned.
                        if ( false == NetworkChecker.isAvailable() )
                        {
                            doDownload = false;
                            result = false;
                        }
                        else
                        {
                            currentCache.setItemStatus
                                (fromUri, CacheItem.Status.QUEUED);
                            // The directory is created first, then a fresh path is made and stored
                            // for the item. TO_PATH is read back from the map, so the downloader
                            // gets exactly the path the map records.
                            final File dir = new File
                                ( currentCache.getDirectory() );
                            dir.mkdirs();
                            String path = currentCache.createItemPath(fromUri);
                            currentCache.setItemPath(fromUri, path);

                            // Note: Intent used only for explicit Service
                            Intent intent = new Intent
                                (this, FileDownloader.class);
                            intent.putExtra
                                ("garsario.ilayaraja.melody.songs.extra.FROM_URI", fromUri);
                            intent.putExtra
                                ("garsario.ilayaraja.melody.songs.extra.TO_PATH", currentCache.getItemPath(fromUri));
                            String accept = "audio/*";
                            intent.putExtra
                                ("garsario.ilayaraja.melody.songs.extra.ACCEPT_HEADER", accept);
                            intent.putExtra
                                ("garsario.ilayaraja.melody.songs.extra.AUTOPLAY", autoplay);
                            // Names the map this download belongs to; FileDownloaderReceiver
                            // compares it with currentFileName to decide whether a result updates
                            // the map in use or goes to AudioCacheUpdater.
                            intent.putExtra
                                ("garsario.ilayaraja.melody.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            intent.putExtra
                                ("garsario.ilayaraja.melody.songs.extra.TIMESTAMP", System.currentTimeMillis() );

                            if (null != autoplayIntent)
                            {
                                intent.putExtra("garsario.ilayaraja.melody.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }

                            intent.putExtra
                                ("garsario.ilayaraja.melody.songs.extra.OVERWRITE", false);
                            ArrayList<String> list = new ArrayList<>();
                            list.add("text/html");
                            intent.putStringArrayListExtra
                                ("garsario.ilayaraja.melody.songs.extra.UNACCEPTABLE_MIME_TYPES", list);
                            // Only a download that starts is counted, so one that is already
                            // cached or has no network leaves no foreground notification behind.
                            startForegroundNotification
                                ( getNotificationBuilder().setContentText("").build() );
                            startService(intent);
                            // Added after the downloader is started, but before its DOWNLOADING
                            // broadcast is handled on this thread, so that handler sees the URI as
                            // pending and does not count it a second time.
                            addPendingDownload(fromUri);
                        }
                    }
                }
                else
                {
                    result = false;
                }

            }
        }
        return result;
    }


     /**
      * Plain download: no overwrite, no autoplay and no autoplay intent.
      */
     public final boolean downloadQuick(String fromUri)
     {
        return download(fromUri, false, false, null);
    }


     /**
      * Returns true only when a network is available and the item is in the map in use, whether or
      * not its file exists; otherwise false with nothing changed. An existing file is deleted in
      * the background and reported by broadcast, and a missing file only has the item reset. An
      * item with an empty path returns true but is left as it is.
      */
     public final boolean deleteItem(final String fromUri)
     {
        boolean result = false;
        if (null != currentCache)
        {
            if (null != fromUri && fromUri.length() > 0)
            {
                // With no network the method returns false and nothing is deleted, even though
                // only a local file is involved.
                if ( true == NetworkChecker.isAvailable() )
                {
                    if ( true == currentCache.isCached(fromUri) )
                    {
                        final String path = currentCache.getItemPath(fromUri);
                        if (null != path && path.length() > 0)
                        {
                            final File file = new File(path);
                            if (file.exists())
                            {
                                // The map that held the file, which stays set after onDestroy
                                // clears currentCache.
                                final AudioCacheMap cache = currentCache;
                                // FileDeleter gets the path as its argument and reports through
                                // the callback: success clears the item's flag, sets it READY and
                                // broadcasts DELETED, while failure sends an error naming the
                                // path.
                                new FileDeleter(new FileDeleter.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean success)
                                        {
                                            if (true == success)
                                            {
                                                cache.setItemFlag
                                                    (fromUri, false);
                                                cache.setItemStatus
                                                    (fromUri, CacheItem.Status.READY);
                                                broadcastDeleted(fromUri, path);
                                            }
                                            else
                                            {
                                                broadcastErrorMessage
                                                    (fromUri, getString(R.string.unable_to_delete_file, path) );
                                            }
                                        }
                                    } ).execute(path);
                            }
                            else
                            {
                                // The file is already gone, so the item is reset at once in the
                                // same way, but no DELETED broadcast is sent.
                                currentCache.setItemFlag
                                    (fromUri, false);
                                currentCache.setItemStatus
                                    (fromUri, CacheItem.Status.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }


     /**
      * Falls back to CacheItem.empty() when there is no map, so callers get an item rather than
      * null.
      */
     public final CacheItem getItem(String file)
     {
        CacheItem result;
        if (null != currentCache)
        {
            result = currentCache.getItem(file);
        }
        else
        {
            result = CacheItem.empty();
        }
        return result;
    }


     /**
      * False when onDestroy has cleared the map; isCached below behaves the same.
      */
     public final boolean hasItem(String file)
     {
        boolean result = false;
        if (null != currentCache)
        {
            result = currentCache.hasItem(file);
        }
        return result;
    }


     public final boolean isCached(String file)
     {
        boolean result = false;
        if (null != currentCache)
        {
            result = currentCache.isCached(file);
        }
        return result;
    }


     /**
      * Empty string rather than null when there is no map; getItemKey and getCacheDirectory behave
      * the same.
      */
     public final String getItemPath(String file)
     {
        String result = "";
        if (null != currentCache)
        {
            result = currentCache.getItemPath(file);
        }
        return result;
    }


     public final String getItemKey(String file)
     {
        String result = "";
        if (null != currentCache)
        {
            result = currentCache.getItemKey(file);
        }
        return result;
    }


     public final String getCacheDirectory()
     {
        String result = "";
        if (null != currentCache)
        {
            result = currentCache.getDirectory();
        }
        return result;
    }


    /**
     * Handles AudioCacheSaver results. Each branch acts only when the name matches savingFileName
     * and then clears it, so that name can be saved again; results for other names are dropped.
     * SAVED is rebroadcast as this service's SAVED, CANCELLED as CANCELLED with the name, and
     * ERROR as the nameless ERROR.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("garsario.ilayaraja.melody.songs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName))
                {
                    // Only SAVED stamps lastSaveTime, with the time the save started. After a
                    // cancel or error, the changes still count as unsaved and the next
                    // saveIfChanged tries again.
                    lastSaveTime = savingStartTime;
                    Intent broadcast = new Intent();
                    String broadcastAction = "garsario.ilayaraja.melody.songs.AudioCache.broadcast.SAVED";
                    broadcast.setAction(broadcastAction);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra
                        ("garsario.ilayaraja.melody.songs.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("garsario.ilayaraja.melody.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("garsario.ilayaraja.melody.songs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. In merge mode
     * another stored file is folded into the map in use and then removed, and a failure only
     * records the file as not found or is dropped. In normal mode a load of currentFileName
     * replaces the map in use, and a cancel or failure for the name being loaded is rebroadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra
                    ("garsario.ilayaraja.melody.songs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // A file equal to currentFileName, or one with no map registered under its
                    // name, is skipped.
                    if (null != fileName && fileName.length() > 0)
                    {
                        if (false == fileName.equals(currentFileName))
                        {
                            AudioCacheMap cache = getCache(fileName);
                            if (null != cache)
                            {
                                cache.deleteListener
                                    = mapDeleteListener;
                                cache.statusListener = cacheItemListener;
                                if ( cache != currentCache && null != currentCache )
                                {
                                    cache.merge(currentCache);
                                }
                                // The absorbed map becomes the one in use but is registered under
                                // currentFileName, not under the loaded name, so the next save
                                // writes the merged contents to the current file.
                                currentCache = cache;
                                putCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That stored file is deleted in the background
                                // with its result ignored, and then the name is flagged as not
                                // found and dropped from the registry.
                                File xmlFile = getFileStreamPath(fileName);
                                final String xmlPath = xmlFile.getAbsolutePath();
                                if (xmlFile.exists())
                                {
                                    FileDeleter deleter = new FileDeleter
                                        ( new FileDeleter.FileDeleteCallback()
                                            {
                                                @Override
                                                public void onComplete(boolean success)
                                                {
                                                    // Nothing to do
                                                }
                                            } );
                                    deleter.execute(xmlPath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (null != fileName && fileName.length() > 0 && null != caches)
                                {
                                    caches.remove(fileName);
                                }

                                // Counts the merge as a change, so the next saveIfChanged writes
                                // the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                }
                else
                {
                    // Only a result for the file this service currently uses replaces the map.
                    // setCurrentFile with merge true folds the entries of the map in use into the
                    // loaded one before it replaces it.
                    if (null != fileName && fileName.length() > 0
                        && fileName.equals(currentFileName))
                    {
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName))
                        {
                            pendingFileName = "";
                        }
                        // A fresh load also counts as a change, so the next saveIfChanged writes
                        // the map back even if nothing else changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, so a new load of the same name is refused until this one
                        // has been applied.
                        loadingFileName = "";
                    }
                    else if (null != fileName && fileName.equals(loadingFileName))
                    {
                        // Any other file stays registered under its own name, and its load ends.
                        loadingFileName = "";
                    }
                }
            }
            else if ("garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FILENAME");
                if (null != fileName && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    // Cancellation is rebroadcast only for the load in flight; loadFile accepts
                    // that name again afterwards.
                    loadingFileName = "";
                }
            }
            else if ("garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra
                    ("garsario.ilayaraja.melody.songs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // In merge mode a missing file is only recorded with markNotFound; no error is
                    // broadcast and loadingFileName keeps its value.
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if (null != fileName && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra
                    ("garsario.ilayaraja.melody.songs.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without any broadcast.
                if ( false == mergeAndDelete )
                {
                    if ( null != fileName && fileName.equals(loadingFileName) )
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheUpdater results. SAVED fires the autoplay intent when asked and broadcasts
     * DOWNLOADED, while CANCELLED and ERROR only settle the count. Each lowers activeDownloads
     * only for a key still pending, so a download that FileDownloaderReceiver already settled is
     * not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("garsario.ilayaraja.melody.songs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("garsario.ilayaraja.melody.songs.extra.KEY");
                // A missing or empty KEY drops the whole result.
                if (null != key && key.length() > 0)
                {
                    final String path = intent.getStringExtra("garsario.ilayaraja.melody.songs.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("garsario.ilayaraja.melody.songs.extra.AUTOPLAY", false);
                    if (true == autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("garsario.ilayaraja.melody.songs.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent)
                        {
                            // A cancelled PendingIntent is ignored and the rest of the result is
                            // still processed.
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    if (true == isPending(key))
                    {
                        if (null != pendingDownloads)
                        {
                            pendingDownloads.remove(key);
                            if (true == pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Going below 0 is clamped back to 0. Example: with two pending keys the
                        // first result takes the count from 2 to 1 and does nothing more, and the
                        // second takes it to 0, saves if changed and removes the notification
                        // through stopForeground(true).
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key that is not pending, such as one FileDownloaderReceiver already
                        // settled, is still reported but leaves the count alone.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("garsario.ilayaraja.melody.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Only a pending key lowers the count here; no broadcast of its own is sent for
                // updater cancels or errors.
                final String key = intent.getStringExtra("garsario.ilayaraja.melody.songs.extra.KEY");
                if (null != key && key.length() > 0)
                {
                    if (true == isPending(key))
                    {
                        if (null != pendingDownloads)
                        {
                            pendingDownloads.remove(key);
                            if (true == pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("garsario.ilayaraja.melody.songs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("garsario.ilayaraja.melody.songs.extra.KEY");
                if (null != key && key.length() > 0)
                {
                    if (true == isPending(key))
                    {
                        if (null != pendingDownloads)
                        {
                            pendingDownloads.remove(key);
                            if (true == pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles FileDownloader broadcasts. Each is handled for the file in use, or for another file
     * when the map in use holds the URI: DOWNLOADING marks and counts the item, PROGRESS updates
     * the shared notification, and DOWNLOADED, CANCELLED and ERROR set the final status and settle
     * the count. DOWNLOADED for another file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final String fileName = intent.getStringExtra
                ("garsario.ilayaraja.melody.songs.extra.AUDIO_CACHE_FILENAME");
            // Computed once for every action from AUDIO_CACHE_FILENAME, which download puts on the
            // request; a missing name counts as another file.
            boolean thisCache = (null != fileName
                && fileName.equals(currentFileName));
            // Downloads for other files whose URI the map in use doesn't hold are ignored here,
            // and so are not counted.
            if ("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0)
                {
                    if (true == thisCache
                        || currentCache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra
                            ("garsario.ilayaraja.melody.songs.extra.TO_PATH");
                        currentCache.setItemStatus
                            (fromUri, CacheItem.Status.DOWNLOADING);
                        // Also records and counts downloads that were not started through
                        // download() on this instance, so their finish events are counted against
                        // the pending set and lower only their own count.
                        if (false == isPending(fromUri))
                        {
                            startForegroundNotification
                                ( getNotificationBuilder().setContentText("").build() );
                        }
                        // A URI that is already pending keeps a single entry.
                        addPendingDownload(fromUri);
                        Intent broadcast = new Intent();
                        String broadcastAction = "garsario.ilayaraja.melody.songs.AudioCache.broadcast.DOWNLOADING";
                        broadcast.setAction(broadcastAction);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra
                            ("garsario.ilayaraja.melody.songs.extra.FROM_URI", fromUri);
                        broadcast.putExtra
                            ("garsario.ilayaraja.melody.songs.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            // This is a separate if from the DOWNLOADING check above, but the action strings
            // differ, so at most one branch runs per broadcast.
            if ("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FROM_URI");

                if (null != fromUri && fromUri.length() > 0)
                {
                    if (true == thisCache
                        || currentCache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra
                            ("garsario.ilayaraja.melody.songs.extra.TO_PATH");
                        // The flag is set to true when the download finishes and back to false by
                        // deleteItem.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemStatus
                            (fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra
                            ("garsario.ilayaraja.melody.songs.extra.AUTOPLAY", false);
                        if (true == autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra
                                ("garsario.ilayaraja.melody.songs.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Taken before the URI leaves the pending set, since isPending would be
                        // false afterwards. Example: a download for the file in use decrements
                        // through thisCache, one for another file that DOWNLOADING registered is
                        // pending and decrements too, and one for another file never seen here
                        // does not.
                        boolean counted = thisCache
                            || isPending(fromUri);
                        if (null != pendingDownloads)
                        {
                            pendingDownloads.remove(fromUri);
                            if (true == pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (counted)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the download names another file, even if the block above also
                    // handled it because the map in use holds the URI; that URI is then no longer
                    // pending, so the updater's SAVED only broadcasts and does not decrement
                    // again.
                    if (false == thisCache)
                    {
                        String toPath = intent.getStringExtra
                            ("garsario.ilayaraja.melody.songs.extra.TO_PATH");
                        // The file name, URI and path must all be non-empty, or nothing is handed
                        // on.
                        if (null != fileName && false == fileName.isEmpty()
                            && null != fromUri && false == fromUri.isEmpty()
                            && null != toPath && false == toPath.isEmpty() )
                        {
                            Context appContext
                                = getApplicationContext();
                            Intent updaterIntent = new Intent
                                ("garsario.ilayaraja.melody.songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, appContext, AudioCacheUpdater.class);
                            if (null != intent)
                            {
                                // Copies every extra of the downloader's broadcast, so AUTOPLAY
                                // and AUTOPLAY_INTENT reach the updater when present, then sets
                                // the file name, KEY and PATH.
                                updaterIntent.putExtras( intent.getExtras() );
                            }
                            updaterIntent.putExtra
                                ("garsario.ilayaraja.melody.songs.extra.AUDIO_CACHE_FILENAME", fileName );
                            updaterIntent.putExtra
                                ("garsario.ilayaraja.melody.songs.extra.KEY", fromUri);
                            updaterIntent.putExtra
                                ("garsario.ilayaraja.melody.songs.extra.PATH", toPath);
                            // Started as a foreground service on Android 8 and later, as with the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0)
                {
                    if (true == thisCache
                        || currentCache.hasItem(fromUri))
                    {
                        long progress = intent.getLongExtra
                            ("garsario.ilayaraja.melody.songs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra
                            ("garsario.ilayaraja.melody.songs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra
                            ("garsario.ilayaraja.melody.songs.extra.TO_PATH");
                        // The notification text is the last segment of TO_PATH: /music/a/song.mp3
                        // gives song.mp3. Backslashes are used only when no slash is present, so
                        // C:\a\b.mp3 gives b.mp3; a path with neither separator is shown whole,
                        // and a missing path shows nothing.
                        String title = "";
                        if (null != path)
                        {
                            int fromIdx = path.lastIndexOf('/');
                            if (fromIdx < 0)
                            {
                                fromIdx = path.lastIndexOf('\\');
                            }
                            if (fromIdx >= 0)
                            {
                                title = path.substring(fromIdx + 1);
                            }
                            else
                            {
                                title = path;
                            }
                        }

                        // The long byte counts are narrowed to int for setProgress, and missing
                        // extras give 0. The notification is posted under the same id as the
                        // foreground notification, so it updates that one in place rather than
                        // adding another.
                        Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress
                                ( (int) total, (int) progress, false).build();
                        notificationManager.notify( R.id.audio_download_notification, notification );
                    }
                }
            }
            else if ("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0)
                {
                    if (true == thisCache
                        || currentCache.hasItem(fromUri))
                    {
                        currentCache.setItemStatus
                            (fromUri, CacheItem.Status.CANCELLED);
                        // The URI leaves the pending set only when counted; an uncounted URI is
                        // not pending anyway.
                        boolean counted = thisCache
                            || isPending(fromUri);
                        if (counted)
                        {
                            if (null != pendingDownloads)
                            {
                                pendingDownloads.remove(fromUri);
                                if (true == pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra
                    ("garsario.ilayaraja.melody.songs.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0)
                {
                    if (true == thisCache
                        || currentCache.hasItem(fromUri))
                    {
                        currentCache.setItemStatus
                            (fromUri, CacheItem.Status.ERROR);
                        String errorMsg = intent.getStringExtra
                            ("garsario.ilayaraja.melody.songs.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the URI; without one the
                        // nameless ERROR is sent.
                        if (null != errorMsg && errorMsg.length() > 0)
                        {
                            broadcastErrorMessage(fromUri, errorMsg);
                        }
                        else
                        {
                            broadcastError();
                        }
                        boolean counted = thisCache
                            || isPending(fromUri);
                        // As with DOWNLOADED, only a download for the file in use or one still
                        // pending lowers the count, and the last one saves if changed and leaves
                        // the foreground.
                        if (counted)
                        {
                            if (null != pendingDownloads)
                            {
                                pendingDownloads.remove(fromUri);
                                if (true == pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
