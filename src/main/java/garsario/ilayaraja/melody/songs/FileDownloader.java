/*
 * Turns each start into a worker thread that runs download. download checks the target, calls
 * fetch to stream the body into a .part file, renames that file and broadcasts the outcome.
 * running counts live downloads and changes only on the main thread through handler, so the last
 * download to finish calls stopSelf. onDestroy sets stopped, which each fetch loop checks after
 * every read, turning the rest of a download into a cancel. Every broadcast is built by reply, so
 * receivers get the request's own extras back.
 */
package garsario.ilayaraja.melody.songs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, each request on a thread of its own, and reports by local
 * broadcasts that carry the request's extras: DOWNLOADING when it starts, PROGRESS as bytes
 * arrive, then DOWNLOADED, ERROR with ERROR_MESSAGE, or CANCELLED. It stops itself once no
 * download is left.
 */
public class FileDownloader extends Service
{
    /**
     * Looked up once in onCreate and then used from the worker threads.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Set by onDestroy: every download still running then ends as CANCELLED.
     */
    private volatile boolean stopped;

    /**
     * Downloads started and not yet ended, counted on the main thread.
     */
    private int running;

    /**
     * Bound to the main looper, so the running count changes on the main thread only.
     */
    private Handler handler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler( Looper.getMainLooper() );
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Counted here, on the main thread, before the thread starts, so a quick download cannot
        // bring the count to zero early.
        running++;
        new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    download(intent);
                    // The decrement is posted back to the main thread, so running is never touched
                    // by two threads at once.
                    handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                running--;
                                if (0 == running)
                                {
                                    // stopSelf without a start id stops the service whatever the
                                    // start ids were; the count alone decides.
                                    stopSelf();
                                }
                            }
                        } );
                }
            } ).start();
        // A killed service is not restarted, and its downloads are not redone.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // volatile so the worker threads see the flag on their next read of it.
        stopped = true;
        super.onDestroy();
    }

    /**
     * The bytes go to TO_PATH plus ".part", which becomes TO_PATH only once the download is whole,
     * so an error or a cancel leaves no file behind. Without OVERWRITE an existing file at TO_PATH
     * is not replaced: that is an ERROR, and nothing is fetched.
     */
    private void download(Intent request)
    {
        File file = new File(request.getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.TO_PATH") );
        File part = new File(file.getPath() + ".part");
        // Sent before any check, so even a request refused below is first reported as DOWNLOADING.
        localBroadcastManager.sendBroadcast(reply
            (request, "garsario.ilayaraja.melody.songs.FileDownloader.broadcast.DOWNLOADING") );
        // Built up front and replaced only in the catches, so reaching the end without an
        // exception means DOWNLOADED.
        Intent result = reply
            (request, "garsario.ilayaraja.melody.songs.FileDownloader.broadcast.DOWNLOADED");
        try
        {
            if (false == request.getBooleanExtra
                ("garsario.ilayaraja.melody.songs.extra.OVERWRITE", false) && file.exists() )
            {
                // Thrown before fetch, so no connection is made; the catch still deletes any .part
                // file at that path.
                throw new IOException(file.getPath() + " exists");
            }
            fetch(request, part);
            // renameTo returns false rather than throwing, so the failure is turned into an
            // IOException to reach the error path.
            if (false == part.renameTo(file) )
            {
                throw new IOException("Unable to write " + file.getPath() );
            }
        }
        catch (InterruptedIOException e)
        {
            // InterruptedIOException is an IOException, so it is caught first, which makes a stop
            // report CANCELLED rather than ERROR.
            part.delete();
            result = reply
                (request, "garsario.ilayaraja.melody.songs.FileDownloader.broadcast.CANCELLED");
        }
        catch (IOException e)
        {
            // Any other failure, including HTTP errors and refused content types from fetch,
            // becomes an ERROR carrying the exception's message.
            part.delete();
            result = reply
                (request, "garsario.ilayaraja.melody.songs.FileDownloader.broadcast.ERROR");
            result.putExtra
                ("garsario.ilayaraja.melody.songs.extra.ERROR_MESSAGE", e.getMessage() );
        }
        // Exactly one final broadcast goes out for each request.
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Asks for FROM_URI with ACCEPT_HEADER as the Accept header and writes the answer to part. An
     * HTTP error or a content type listed in UNACCEPTABLE_MIME_TYPES throws before anything is
     * written; a stop throws InterruptedIOException. PROGRESS goes out at most twice a second.
     */
    private void fetch(Intent request, File part) throws IOException
    {
        // Opening does not connect yet; the connection is made by getResponseCode or
        // getContentType below.
        URLConnection connection = new URL(request.getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FROM_URI") ).openConnection();
        // Must be set before the connection is made, which is why it comes before any response is
        // read.
        connection.setRequestProperty("Accept", request.getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.ACCEPT_HEADER") );
        if (connection instanceof HttpURLConnection)
        {
            HttpURLConnection http = (HttpURLConnection) connection;
            // Any status of 400 or more fails; a 404, for example, gives the message "HTTP 404 Not
            // Found".
            if (http.getResponseCode() >= 400)
            {
                throw new IOException
                    ("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() );
            }
        }
        String type = connection.getContentType();
        ArrayList<String> unacceptable = request.getStringArrayListExtra
            ("garsario.ilayaraja.melody.songs.extra.UNACCEPTABLE_MIME_TYPES");
        // Only the media type is compared: "text/html; charset=utf-8" splits to "text/html". A
        // missing type or a missing list lets the download go on.
        if (null != type && null != unacceptable
            && unacceptable.contains(type.split(";")[0].trim() ) )
        {
            throw new IOException("Unacceptable content type " + type);
        }
        // getContentLengthLong gives -1 when the length is unknown, which becomes 0 here, so
        // TOTAL_BYTES is 0 in that case.
        long total = Math.max(0, connection.getContentLengthLong() );
        // The .part file is created only here, after both checks have passed, and it is closed
        // before download renames it.
        try (InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part) )
        {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS; after that, one goes out
            // at most every 500 ms.
            long next = 0;
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer) )
            {
                // Checked after each read returns, so a stop during a blocked read takes effect
                // when the next chunk or the end of the stream arrives; the chunk just read is not
                // written.
                if (true == stopped)
                {
                    throw new InterruptedIOException("Cancelled");
                }
                out.write(buffer, 0, count);
                bytes += count;
                if (SystemClock.uptimeMillis() >= next)
                {
                    next = SystemClock.uptimeMillis() + 500;
                    Intent progress = reply
                        (request, "garsario.ilayaraja.melody.songs.FileDownloader.broadcast.PROGRESS");
                    // Bytes written so far, this chunk included: after reads of 8192 and 4000
                    // bytes it is 12192.
                    progress.putExtra
                        ("garsario.ilayaraja.melody.songs.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra
                        ("garsario.ilayaraja.melody.songs.extra.TOTAL_BYTES", total);
                    localBroadcastManager.sendBroadcast(progress);
                }
            }
        }
    }

    /**
     * A broadcast with the given action that carries the request's extras.
     */
    private static Intent reply(Intent request, String action)
    {
        Intent intent = new Intent(action);
        // An intent matches a filter only if the filter lists each of its categories, so receivers
        // must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, such as FROM_URI and TO_PATH, comes along, so receivers can
        // match the reply to its request.
        intent.putExtras(request);
        return intent;
    }
}
