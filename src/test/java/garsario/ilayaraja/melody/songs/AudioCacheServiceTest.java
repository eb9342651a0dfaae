/*
 * Drives AudioCacheService end to end under Robolectric. A test starts the service through the
 * application, then builds and starts each helper service it asked for from the last recorded
 * start intent, so the helpers run as if Android had launched them. A receiver registered in setUp
 * collects every AudioCache broadcast into heard. await and heard idle the main looper, so local
 * broadcasts, AsyncTask results and posted runnables get delivered. A local HttpServer serves a
 * zero-filled body and counts requests and the last Accept header for checks.
 */
package garsario.ilayaraja.melody.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each job of the audio cache, run through AudioCacheService as Android starts it. Songs come from
 * an HTTP server on 127.0.0.1 that the tests start: a path with "missing" answers 404, one ending
 * in ".html" answers text/html, and one with "slow" trickles for twenty seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Robolectric's application for this test; every service here is started from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every AudioCache broadcast, in the order delivered; tests clear it to wait for a fresh one.
     */
    private final List<Intent> heard = new ArrayList<>();

    /**
     * Requests the HTTP server has served, counted from its worker threads.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    /**
     * The Accept header of the last request, written by a server thread and read by the test
     * thread, hence volatile.
     */
    private volatile String accept;

    private HttpServer server;

    /**
     * Increased for every start, so each start id is new, as Android gives them.
     */
    private int startId;

    @Before
    public void setUp() throws IOException
    {
        // The support library keeps one LocalBroadcastManager for the process; each test's
        // application gets its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Hears only the service's own AudioCache actions, not the FileDownloader or cache-file
        // broadcasts it relays.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
            "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
        {
            filter.addAction("garsario.ilayaraja.melody.songs.AudioCache.broadcast." + name);
        }
        // The broadcasts this listens for carry CATEGORY_DEFAULT, and an intent matches a filter
        // only when the filter lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    heard.add(intent);
                }
            }, filter);

        // Port 0 lets the system pick a free port; uri reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets the slow response and later requests be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool() );
        server.createContext("/", exchange ->
            {
                fetches.incrementAndGet();
                accept = exchange.getRequestHeaders().getFirst("Accept");
                String path = exchange.getRequestURI().getPath();
                exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                byte[] body = new byte[20000];
                // A slow path sends 1000 chunks of 20000 bytes, 20,000,000 bytes in all, long
                // enough for a test to stop it midway.
                int chunks = path.contains("slow") ? 1000 : 1;
                if (path.contains("missing"))
                {
                    // A length of -1 means no body, so the client sees only the 404.
                    exchange.sendResponseHeaders(404, -1);
                }
                else
                {
                    // Declares the full length, so fetch's TOTAL_BYTES is 20000 for a normal song.
                    exchange.sendResponseHeaders(200, (long) body.length * chunks);
                    try (OutputStream out = exchange.getResponseBody() )
                    {
                        for (int chunk = 0; chunk < chunks; chunk++)
                        {
                            out.write(body);
                            out.flush();
                            // Plain songs are sent at once, with no pause.
                            Thread.sleep(chunks > 1 ? 20 : 0);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // Restores the interrupt flag that sleep cleared when the server is
                        // stopped mid-send.
                        Thread.currentThread().interrupt();
                    }
                }
                exchange.close();
            });
        server.start();
    }

    @After
    public void tearDown()
    {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    private String uri(String name)
    {
        // The port chosen at start, so the URIs point at this test's server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Idles the main looper until the condition holds, for at most ten seconds of real time.
     */
    private void await(Callable<Boolean> condition) throws Exception
    {
        // 1000 tries of 10 ms each; idling runs whatever the download and task threads have posted
        // to the main looper.
        for (int tries = 0; tries < 1000 && false == condition.call(); tries++)
        {
            shadowOf(Looper.getMainLooper() ).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a condition that never held fails the test.
        assertTrue(condition.call() );
    }

    /**
     * The last local broadcast of AudioCache with this name, or null.
     */
    private Intent heard(String name)
    {
        // Idling first delivers broadcasts still queued, which LocalBroadcastManager hands over on
        // the main thread.
        shadowOf(Looper.getMainLooper() ).idle();
        Intent result = null;
        for (Intent intent : heard)
        {
            // Matched by suffix, so only AudioCache actions count; the last match wins.
            if (intent.getAction().endsWith(".AudioCache.broadcast." + name) )
            {
                result = intent;
            }
        }
        return result;
    }

    private void awaitHeard(String name) throws Exception
    {
        await(() -> null != heard(name) );
    }

    /**
     * The last intent that started a service of this class, or null.
     */
    private Intent started(Class<?> service)
    {
        Intent result = null;
        // Robolectric records each startService call without running the service; the test runs it
        // later with run.
        for (Intent intent : shadowOf(app).getAllStartedServices() )
        {
            if (service.getName().equals(intent.getComponent().getClassName() ) )
            {
                result = intent;
            }
        }
        return result;
    }

    /**
     * Builds and starts the service of this class that was last asked for, as Android does.
     */
    private <T extends Service> ServiceController<T> run(Class<T> service)
    {
        // create, then startCommand with flags 0, as Android would call them, using the recorded
        // intent.
        return Robolectric.buildService(service, started(service) ).create()
            .startCommand(0, ++startId);
    }

    /**
     * Builds the service of this class that was last asked for and stops it as soon as it starts,
     * before the main looper runs again.
     */
    private void startAndStop(Class<? extends Service> service)
    {
        ServiceController<? extends Service> controller =
            Robolectric.buildService(service, started(service) ).create();
        // onStartCommand is called directly so that the main looper does not run before destroy,
        // which cancels the task before its result is handled and makes it answer CANCELLED.
        controller.get().onStartCommand(started(service), 0, ++startId);
        controller.destroy();
    }

    private AudioCacheService start()
    {
        // Recorded first, so run has an intent to build the service from.
        app.startService(new Intent(app, AudioCacheService.class)
            .setAction("garsario.ilayaraja.melody.songs.AudioCache.action.START") );
        // The running instance is returned, so tests can call it directly as well as through
        // intents.
        return run(AudioCacheService.class).get();
    }

    private Intent download(String uri)
    {
        // Carries only FROM_URI; tests add AUTOPLAY or OVERWRITE where they need them.
        return new Intent(app, AudioCacheService.class)
            .setAction("garsario.ilayaraja.melody.songs.AudioCache.action.DOWNLOAD")
            .putExtra("garsario.ilayaraja.melody.songs.extra.FROM_URI", uri);
    }

    /**
     * Runs the downloader that the service started and waits until its answer is handled.
     */
    private void runDownloader(AudioCacheService service, String uri) throws Exception
    {
        // The service asked for FileDownloader when it took the download; this runs that recorded
        // start.
        run(FileDownloader.class);
        // Waits until the service no longer counts the URI as pending, that is, until the
        // downloader's final broadcast has been handled.
        await(() -> false == service.isPending(uri) );
    }

    private PendingIntent autoplay()
    {
        // A broadcast PendingIntent; sending it leaves an intent that autoplayed can find.
        return PendingIntent.getBroadcast
            (app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplayed()
    {
        // Robolectric keeps every broadcast sent through the application, including ones sent by a
        // PendingIntent.
        return shadowOf(app).getBroadcastIntents().stream()
            .anyMatch(intent -> "autoplay".equals(intent.getAction() ) );
    }

    private File privateFile(String name, String text) throws IOException
    {
        // The path that openFileInput and openFileOutput use for this name, so the cache services
        // read and write this same file.
        File file = app.getFileStreamPath(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8) );
        return file;
    }

    private String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath() ), StandardCharsets.UTF_8);
    }

    @Test
    public void startCreatesTheChannelAndRegistersFourReceivers() throws Exception
    {
        Intent intent = new Intent(app, AudioCacheService.class);
        // The manifest must declare the service, or startService would find nothing.
        assertNotNull(app.getPackageManager().resolveService(intent, 0) );
        start();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel used by the foreground notifications is created when the service starts.
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
            manager.getNotificationChannel("audio_cache").getName() );

        // One broadcast to each receiver, each answered as the service does with nothing in flight.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Relayed to the test's receiver as the AudioCache action of the same name.
        broadcasts.sendBroadcast(new Intent
            ("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.DOWNLOADING")
            .putExtra("garsario.ilayaraja.melody.songs.extra.FROM_URI", "song")
            .putExtra("garsario.ilayaraja.melody.songs.extra.AUDIO_CACHE_FILENAME", "") );
        broadcasts.sendBroadcast(new Intent
            ("garsario.ilayaraja.melody.songs.AudioCacheSaver.broadcast.SAVED")
            .putExtra("garsario.ilayaraja.melody.songs.extra.FILENAME", "") );
        broadcasts.sendBroadcast(new Intent
            ("garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.CANCELLED")
            .putExtra("garsario.ilayaraja.melody.songs.extra.FILENAME", "") );
        // The updater's SAVED is relayed as DOWNLOADED, with the KEY extra given as FROM_URI.
        broadcasts.sendBroadcast(new Intent
            ("garsario.ilayaraja.melody.songs.AudioCacheUpdater.broadcast.SAVED")
            .putExtra("garsario.ilayaraja.melody.songs.extra.KEY", "song") );
        assertNotNull(heard("DOWNLOADING") );
        assertNotNull(heard("SAVED") );
        assertNotNull(heard("CANCELLED") );
        assertEquals("song", heard("DOWNLOADED").getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FROM_URI") );
    }

    @Test
    public void boundCallerAsksTheRunningServiceAboutItsMap()
    {
        // Created but never started, so no start intent and no helper service is involved.
        ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        CacheServiceBinder<AudioCacheService> binder = (CacheServiceBinder<AudioCacheService>)
            controller.get().onBind(new Intent(app, AudioCacheService.class) );
        AudioCacheService service = binder.getService();
        // The binder holds the service object itself.
        assertSame(controller.get(), service);

        assertFalse(service.hasItem("song") );
        // Setting a status is what adds the item; hasItem was false before it.
        service.setItemStatus("song", CacheItem.Status.QUEUED);
        service.currentCache.setItemPath("song", "/music/song.mp3");
        assertTrue(service.hasItem("song") );
        // A new item starts out not cached, whatever its path.
        assertFalse(service.isCached("song") );
        service.setItemFlag("song", true);
        assertTrue(service.isCached("song") );
        assertEquals("song", service.getItemKey("song") );
        assertEquals("/music/song.mp3", service.getItemPath("song") );
        assertEquals(CacheItem.Status.QUEUED, service.getItem("song").status);
        // Checked only by its last segment, since the storage root differs from device to device.
        assertTrue(service.getCacheDirectory().endsWith("Music") );
    }

    @Test
    public void settingAnItemBroadcastsItsStatusAndMakesTheNextSaveWrite()
    {
        AudioCacheService service = start();
        service.setCurrentFile("set.xml", false);
        Intent save = new Intent(app, AudioCacheService.class)
            .setAction("garsario.ilayaraja.melody.songs.AudioCache.action.SAVE_CACHE")
            .putExtra("garsario.ilayaraja.melody.songs.extra.ONLY_IF_CHANGED", true);
        // Nothing has changed since setCurrentFile, so a save asked for only if changed starts no
        // saver.
        service.onStartCommand(save, 0, 2);
        assertNull(started(AudioCacheSaver.class) );

        service.setItemSize("song", 300);
        // Progress and status are set together, and the status change is broadcast as
        // STATUS_CHANGE with STATUS and FILE extras.
        service.setItemProgress("song", 100, CacheItem.Status.DOWNLOADING);
        Intent change = heard("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.STATUS") );
        assertEquals("song", change.getStringExtra("garsario.ilayaraja.melody.songs.extra.FILE") );
        CacheItem item = service.getItem("song");
        assertEquals(300, item.size);
        assertEquals(100, item.progress);

        // The changes above make the same request start a saver for the current file.
        service.onStartCommand(save, 0, 3);
        assertEquals("set.xml", started(AudioCacheSaver.class).getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FILENAME") );
    }

    @Test
    public void downloadFetchesTheSongIntoTheCacheAndAutoplays() throws Exception
    {
        AudioCacheService service = start();
        service.setCurrentFile("download.xml", false);
        String uri = uri("download.mp3");
        List<Notification> shown = new ArrayList<>();
        // Captures the download notification each time a PROGRESS arrives, to check what the
        // service showed during the download.
        IntentFilter filter = new IntentFilter
            ("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    shown.add(shadowOf(app.getSystemService(NotificationManager.class) )
                        .getNotification(R.id.audio_download_notification) );
                }
            }, filter);
        service.onStartCommand(download(uri)
            .putExtra("garsario.ilayaraja.melody.songs.extra.AUTOPLAY", true)
            .putExtra("garsario.ilayaraja.melody.songs.extra.AUTOPLAY_INTENT", autoplay() ), 0, 2);
        // Taking a download puts the service in the foreground before anything is fetched.
        assertNotNull(shadowOf(service).getLastForegroundNotification() );

        runDownloader(service, uri);
        // The service asks only for audio types.
        assertEquals("audio/*", accept);
        assertNotNull(heard("DOWNLOADING") );
        Notification progress = shown.get(0);
        assertEquals("download.mp3", progress.extras.getString(Notification.EXTRA_TEXT) );
        // The maximum is TOTAL_BYTES, the 20000 bytes the server declared.
        assertEquals(20000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) );
        String path = heard("DOWNLOADED").getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.TO_PATH");
        // The file went to the path the map holds for the URI.
        assertEquals(service.getItemPath(uri), path);
        assertEquals(20000, new File(path).length() );
        assertTrue(service.isCached(uri) );
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(autoplayed() );
        // The foreground ends once nothing is downloading.
        assertTrue(shadowOf(service).isForegroundStopped() );
        // A finished download makes the service save the current file.
        assertEquals("download.xml", started(AudioCacheSaver.class).getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FILENAME") );
    }

    @Test
    public void cachedSongIsNotFetchedAgainUnlessOverwritten() throws Exception
    {
        AudioCacheService service = start();
        String uri = uri("again.mp3");
        // downloadQuick reports true here, with the network up and a download started.
        assertTrue(service.downloadQuick(uri) );
        runDownloader(service, uri);
        String first = service.getItemPath(uri);
        Intent downloader = started(FileDownloader.class);

        // A second request for a cached URI is answered at once with ALREADY_IN_CACHE and the
        // first path.
        service.onStartCommand(download(uri), 0, 2);
        assertEquals(first, heard("ALREADY_IN_CACHE").getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.TO_PATH") );
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        // No new FileDownloader start was recorded, and the server saw no second request.
        assertSame(downloader, started(FileDownloader.class) );
        assertEquals(1, fetches.get() );

        // OVERWRITE makes the service fetch again.
        service.onStartCommand(download(uri)
            .putExtra("garsario.ilayaraja.melody.songs.extra.OVERWRITE", true), 0, 3);
        runDownloader(service, uri);
        assertEquals(2, fetches.get() );
        String second = service.getItemPath(uri);
        // The first file still exists, so createItemPath numbers the new one: again.mp3 becomes
        // 1-again.mp3 in the same directory.
        assertEquals(new File(first).getParent() + "/1-again.mp3", second);
        assertTrue(new File(first).exists() && new File(second).exists() );
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped() );
    }

    @Test
    public void withoutNetworkNothingIsFetched()
    {
        AudioCacheService service = start();
        // With no active network, NetworkChecker reports it unavailable.
        shadowOf(app.getSystemService(ConnectivityManager.class) ).setActiveNetworkInfo(null);
        // Refused before anything is recorded: no downloader start, no item and no foreground
        // notification.
        assertFalse(service.download(uri("offline.mp3"), false, false, null) );
        assertNull(started(FileDownloader.class) );
        assertFalse(service.hasItem(uri("offline.mp3") ) );
        assertNull(shadowOf(service).getLastForegroundNotification() );
    }

    @Test
    public void failedDownloadIsAnErrorAndKeepsNoFile() throws Exception
    {
        AudioCacheService service = start();
        // A 404 and a refused content type, each with the message that fetch puts in its
        // IOException.
        String[][] cases = {{"missing.mp3", "HTTP 404 Not Found"},
            {"page.html", "Unacceptable content type text/html; charset=utf-8"}};
        for (String[] failure : cases)
        {
            String uri = uri(failure[0]);
            service.downloadQuick(uri);
            runDownloader(service, uri);
            assertEquals(failure[1], heard("ERROR").getStringExtra
                ("garsario.ilayaraja.melody.songs.extra.ERROR_MESSAGE") );
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            // download deleted the .part file and never made the final one.
            assertFalse(new File(service.getItemPath(uri) ).exists() );
        }
        // Nothing is left in the music directory, .part files included.
        assertEquals(0, new File(service.getCacheDirectory() ).list().length);
    }

    @Test
    public void stoppedDownloadIsCancelledAndEndsTheForeground() throws Exception
    {
        AudioCacheService service = start();
        String uri = uri("slow.mp3");
        service.downloadQuick(uri);
        // The slow song keeps the downloader busy long enough to stop it.
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // Waits until the download has begun, so the stop comes while it runs.
        awaitHeard("DOWNLOADING");
        // destroy sets stopped; the next read ends the download with InterruptedIOException and a
        // CANCELLED broadcast.
        downloader.destroy();
        await(() -> CacheItem.Status.CANCELLED == service.getItem(uri).status);
        assertFalse(service.isPending(uri) );
        assertTrue(shadowOf(service).isForegroundStopped() );
        // The .part file was deleted on cancel.
        assertEquals(0, new File(service.getCacheDirectory() ).list().length);
    }

    @Test
    public void deletedSongLosesItsFileOrReportsWhyNot() throws Exception
    {
        AudioCacheService service = start();
        File song = new File(app.getFilesDir(), "song.mp3");
        assertTrue(song.createNewFile() );
        service.setItemFlag("song", true);
        service.currentCache.setItemPath("song", song.getPath() );
        // DELETE takes the URI in FROM_URI and removes the item's file.
        service.onStartCommand(new Intent(app, AudioCacheService.class)
            .setAction("garsario.ilayaraja.melody.songs.AudioCache.action.DELETE")
            .putExtra("garsario.ilayaraja.melody.songs.extra.FROM_URI", "song"), 0, 2);
        awaitHeard("DELETED");
        assertFalse(song.exists() );
        assertFalse(service.isCached("song") );
        // The item stays in the map, now not cached and READY.
        assertEquals(CacheItem.Status.READY, service.getItem("song").status);

        // A directory that holds a file cannot be deleted, not even by root.
        File folder = new File(app.getFilesDir(), "folder");
        assertTrue(new File(folder, "inside").mkdirs() );
        service.setItemFlag("folder", true);
        service.currentCache.setItemPath("folder", folder.getPath() );
        // deleteItem returns true here, even though the delete itself fails later.
        assertTrue(service.deleteItem("folder") );
        awaitHeard("ERROR");
        // The ERROR message names the path that could not be deleted.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath() ),
            heard("ERROR").getStringExtra("garsario.ilayaraja.melody.songs.extra.ERROR_MESSAGE") );
        // A failed delete leaves the item cached.
        assertTrue(service.isCached("folder") );
    }

    @Test
    public void mapPastItsSizeDropsTheEldestAndItsFile() throws Exception
    {
        AudioCacheService service = start();
        File song = new File(app.getFilesDir(), "eldest.mp3");
        assertTrue(song.createNewFile() );
        File folder = new File(app.getFilesDir(), "second");
        assertTrue(new File(folder, "inside").mkdirs() );
        // Items are added in this order: eldest first, then second, then song2 onward.
        service.currentCache.setItemPath("eldest", song.getPath() );
        service.currentCache.setItemPath("second", folder.getPath() );
        // Brings the map to exactly defaultCacheSize items: eldest, second, and song2 up to one
        // below the size, for example 2 + 8 = 10 for a size of 10.
        for (int item = 2; item < AudioCacheService.defaultCacheSize(); item++)
        {
            service.setItemStatus("song" + item, CacheItem.Status.READY);
        }
        assertTrue(service.hasItem("eldest") );

        // One past capacity: LinkedHashMap drops eldest, and AudioCacheMap deletes its file in the
        // background.
        service.setItemStatus("newest", CacheItem.Status.READY);
        awaitHeard("DELETED");
        assertFalse(service.hasItem("eldest") );
        assertFalse(song.exists() );
        assertEquals("eldest", heard("DELETED").getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FROM_URI") );

        // Next in line is second, whose path is a non-empty directory, so its delete fails and is
        // reported as ERROR with FILE set to its key.
        service.setItemStatus("newer", CacheItem.Status.READY);
        awaitHeard("ERROR");
        assertEquals("second", heard("ERROR").getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FILE") );
        // The newest items stay even though the drop's delete failed.
        assertTrue(service.hasItem("newest") && service.hasItem("newer") );
    }

    @Test
    public void saveWritesTheNamedMapOrReportsAnError() throws Exception
    {
        AudioCacheService service = start();
        service.setCurrentFile("current.xml", false);
        service.setItemFlag("song", true);
        service.setItemStatus("song", CacheItem.Status.DOWNLOADED);
        Intent save = new Intent(app, AudioCacheService.class)
            .setAction("garsario.ilayaraja.melody.songs.AudioCache.action.SAVE_CACHE");
        // A plain save starts a saver for the current file.
        service.onStartCommand(save, 0, 2);
        run(AudioCacheSaver.class);
        awaitHeard("SAVED");
        assertEquals("current.xml", heard("SAVED").getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FILENAME") );
        // The item as AudioCacheMap.write serializes it, with its empty path and zero size and
        // progress.
        assertTrue(read(app.getFileStreamPath("current.xml") ).contains
            ("<item key=\"song\" path=\"\" size=\"0\" progress=\"0\" status=\"DOWNLOADED\" cached=\"true\" />") );

        Intent unchanged = new Intent(save)
            .putExtra("garsario.ilayaraja.melody.songs.extra.ONLY_IF_CHANGED", true);
        Intent saver = started(AudioCacheSaver.class);
        // Just saved and unchanged, so no new saver is recorded.
        service.onStartCommand(unchanged, 0, 3);
        assertSame(saver, started(AudioCacheSaver.class) );

        // A change made while a save is in flight is still unsaved when that save ends.
        service.onStartCommand(save, 0, 4);
        Thread.sleep(5);
        // Made after the save above was asked for but before its saver runs.
        service.setItemStatus("song", CacheItem.Status.READY);
        heard.clear();
        run(AudioCacheSaver.class);
        awaitHeard("SAVED");
        saver = started(AudioCacheSaver.class);
        service.onStartCommand(unchanged, 0, 5);
        // A new saver is recorded, so the change made during the earlier save still counted as
        // unsaved.
        assertNotSame(saver, started(AudioCacheSaver.class) );

        // A directory at the file's path makes openFileOutput fail, so the saver answers ERROR.
        assertTrue(app.getFileStreamPath("folder.xml").mkdirs() );
        service.onStartCommand(new Intent(save)
            .putExtra("garsario.ilayaraja.melody.songs.extra.FILENAME", "folder.xml"), 0, 6);
        run(AudioCacheSaver.class);
        awaitHeard("ERROR");
    }

    @Test
    public void loadedFileBecomesTheMapInUseWithItsItemsMergedIn() throws Exception
    {
        privateFile("load.xml", "<cache><item key=\"saved\" path=\"/music/saved.mp3\" size=\"7\""
            + " progress=\"5\" status=\"DOWNLOADED\" cached=\"true\"/></cache>");
        AudioCacheService service = start();
        // true asks the service to load the file; the loader's start is run below.
        service.setCurrentFile("load.xml", true);
        // Set before the load ends; it must survive the file's items being merged in.
        service.setItemStatus("new", CacheItem.Status.QUEUED);
        run(AudioCacheLoader.class);
        awaitHeard("LOADED");
        CacheItem saved = service.getItem("saved");
        assertEquals("/music/saved.mp3", saved.path);
        assertEquals(7, saved.size);
        assertEquals(5, saved.progress);
        assertEquals(CacheItem.Status.DOWNLOADED, saved.status);
        assertTrue(saved.cached);
        assertTrue(service.hasItem("new") );
        // The loaded map is registered under its file name and is the map in use.
        assertSame(AudioCacheService.getCache("load.xml"), service.currentCache);

        service.onStartCommand(new Intent(app, AudioCacheService.class)
            .setAction("garsario.ilayaraja.melody.songs.AudioCache.action.LOAD_CACHE")
            .putExtra("garsario.ilayaraja.melody.songs.extra.FILENAME", "absent.xml"), 0, 2);
        run(AudioCacheLoader.class);
        awaitHeard("ERROR");
    }

    @Test
    public void oldFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception
    {
        File old = privateFile("old.xml", "<cache><item key=\"old\" path=\"\" size=\"0\""
            + " progress=\"0\" status=\"READY\" cached=\"false\"/></cache>");
        AudioCacheService service = start();
        service.setCurrentFile("merged.xml", false);
        service.setItemStatus("current", CacheItem.Status.READY);
        // Started straight from the application, with MERGE_AND_DELETE asking for the file to be
        // merged and then removed.
        app.startService(new Intent(app, AudioCacheLoader.class)
            .putExtra("garsario.ilayaraja.melody.songs.extra.FILENAME", "old.xml")
            .putExtra("garsario.ilayaraja.melody.songs.extra.MERGE_AND_DELETE", true) );
        run(AudioCacheLoader.class);
        awaitHeard("LOADED");
        assertTrue(service.hasItem("old") && service.hasItem("current") );
        // The old file is deleted after LOADED, so its removal is awaited.
        await(() -> false == old.exists() );
        // Once the file is gone, a preference named after it is set.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_old.xml", false) );

        // The merge counts as a change, so an ONLY_IF_CHANGED save still writes.
        service.onStartCommand(new Intent(app, AudioCacheService.class)
            .setAction("garsario.ilayaraja.melody.songs.AudioCache.action.SAVE_CACHE")
            .putExtra("garsario.ilayaraja.melody.songs.extra.ONLY_IF_CHANGED", true), 0, 2);
        run(AudioCacheSaver.class);
        awaitHeard("SAVED");
        assertTrue(read(app.getFileStreamPath("merged.xml") ).contains("key=\"old\"") );

        // The loader answers FILE_NOT_FOUND for a file that is already gone.
        app.startService(new Intent(app, AudioCacheLoader.class)
            .putExtra("garsario.ilayaraja.melody.songs.extra.FILENAME", "gone.xml")
            .putExtra("garsario.ilayaraja.melody.songs.extra.MERGE_AND_DELETE", true) );
        run(AudioCacheLoader.class);
        await(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_gone.xml", false) );
        // With MERGE_AND_DELETE, a missing file only sets its preference; no ERROR is broadcast.
        assertNull(heard("ERROR") );
    }

    /**
     * Starts a download for the first file, then makes the second current and lets the download
     * end, which starts the updater.
     */
    private AudioCacheService downloadForAnOldFile(String uri, String first, String second)
        throws Exception
    {
        AudioCacheService service = start();
        service.setCurrentFile(first, false);
        service.onStartCommand(download(uri)
            .putExtra("garsario.ilayaraja.melody.songs.extra.AUTOPLAY", true)
            .putExtra("garsario.ilayaraja.melody.songs.extra.AUTOPLAY_INTENT", autoplay() ), 0, 2);
        // Changed before the downloader runs, so the download ends for a file that is no longer
        // current.
        service.setCurrentFile(second, false);
        run(FileDownloader.class);
        // The service hands the end of such a download to AudioCacheUpdater instead of recording
        // it itself.
        await(() -> null != started(AudioCacheUpdater.class) );
        return service;
    }

    @Test
    public void downloadForAnOldFileIsRecordedInThatFile() throws Exception
    {
        String uri = uri("old.mp3");
        AudioCacheService service = downloadForAnOldFile(uri, "a.xml", "b.xml");
        // Nothing is reported until the updater has written the old file.
        assertNull(heard("DOWNLOADED") );
        run(AudioCacheUpdater.class);
        awaitHeard("DOWNLOADED");
        assertTrue(autoplayed() );
        assertFalse(service.isPending(uri) );
        assertTrue(shadowOf(service).isForegroundStopped() );
        // The record in a.xml holds only what the updater sets, namely path, status and cached,
        // with size and progress at zero.
        assertTrue(read(app.getFileStreamPath("a.xml") ).contains
            ("key=\"" + uri + "\" path=\"" + service.getCacheDirectory() + "/old.mp3\""
            + " size=\"0\" progress=\"0\" status=\"DOWNLOADED\" cached=\"true\"") );
    }

    @Test
    public void stoppedSaverLoaderAndUpdaterReportCancelled() throws Exception
    {
        String uri = uri("cancelled.mp3");
        AudioCacheService service = downloadForAnOldFile(uri, "c.xml", "d.xml");
        // Stopped before its task answers, the updater reports CANCELLED, and the download is no
        // longer pending.
        startAndStop(AudioCacheUpdater.class);
        await(() -> false == service.isPending(uri) );
        // A cancelled update is not announced as a download.
        assertNull(heard("DOWNLOADED") );

        // The updater's end saved d.xml, the file now current.
        startAndStop(AudioCacheSaver.class);
        awaitHeard("CANCELLED");
        assertEquals("d.xml", heard("CANCELLED").getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FILENAME") );

        heard.clear();
        startAndStop(AudioCacheLoader.class);
        awaitHeard("CANCELLED");
        // The last recorded loader start also names d.xml.
        assertEquals("d.xml", heard("CANCELLED").getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FILENAME") );
    }

    @Test
    public void stopUnregistersSavesAndDetaches()
    {
        ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        service.setCurrentFile("stop.xml", false);
        service.setItemStatus("song", CacheItem.Status.QUEUED);
        AudioCacheMap cache = service.currentCache;
        // Destroying the service starts a final save and detaches the service from the map.
        controller.destroy();

        assertEquals("stop.xml", started(AudioCacheSaver.class).getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FILENAME") );
        // Both listeners are cleared, so the map, which outlives the service, no longer calls into
        // it.
        assertNull(cache.statusListener);
        assertNull(cache.deleteListener);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent
            ("garsario.ilayaraja.melody.songs.FileDownloader.broadcast.DOWNLOADING")
            .putExtra("garsario.ilayaraja.melody.songs.extra.FROM_URI", "song")
            .putExtra("garsario.ilayaraja.melody.songs.extra.AUDIO_CACHE_FILENAME", "stop.xml") );
        // The service's receivers were unregistered, so this broadcast is not relayed.
        assertNull(heard("DOWNLOADING") );
    }
}
