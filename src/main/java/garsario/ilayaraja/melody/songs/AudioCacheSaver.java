/*
 * Writes a registered map to disk on CacheFileService's worker thread; write is static so that
 * AudioCacheUpdater saves through the same code. The action that work returns is broadcast back
 * with the start's extras.
 */
package garsario.ilayaraja.melody.songs;

import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) holds to the app's private file of that
 * name, and answers SAVED, or ERROR when there is no such map or the file cannot be written.
 */
public class AudioCacheSaver extends CacheFileService
{
    public AudioCacheSaver()
    {
        // Started in the foreground, so each start first shows the base class's foreground
        // notification.
        super("garsario.ilayaraja.melody.songs.AudioCacheSaver.broadcast.CANCELLED", true);
    }

    @Override
    String work(Intent intent)
    {
        String fileName = intent.getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FILENAME");
        // A name with no registered map makes getCache give null, which write turns into ERROR.
        return (true == write(this, fileName, AudioCacheService.getCache(fileName) ) )
            ? "garsario.ilayaraja.melody.songs.AudioCacheSaver.broadcast.SAVED"
            : "garsario.ilayaraja.melody.songs.AudioCacheSaver.broadcast.ERROR";
    }

    /**
     * The writer of the cache files, which AudioCacheUpdater shares. Returns false for a null map
     * or a file that cannot be written.
     */
    static boolean write(Context context, String fileName, AudioCacheMap map)
    {
        boolean result = false;
        if (null != map)
        {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (FileOutputStream stream = context.openFileOutput
                (fileName, Context.MODE_PRIVATE) )
            {
                map.write(stream);
                // Reached only when the whole document was written without throwing.
                result = true;
            }
            catch (IOException e)
            {
                result = false;
            }
        }
        return result;
    }
}
