/*
 * Lets a finished download be recorded in the cache file it was started for, after another file
 * has become current. work prefers the map AudioCacheService still holds under that name and falls
 * back to AudioCacheLoader.read. It then marks the item and saves the map through
 * AudioCacheSaver.write.
 */
package garsario.ilayaraja.melody.songs;

import android.content.Intent;

import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is no longer the service's current one: KEY
 * is marked cached and DOWNLOADED with path PATH in the map registered under
 * AUDIO_CACHE_FILENAME, or else in that file as read from disk, and the file is written. Answers
 * SAVED, or ERROR when the file cannot be read or written.
 */
public class AudioCacheUpdater extends CacheFileService
{
    public AudioCacheUpdater()
    {
        super("garsario.ilayaraja.melody.songs.AudioCacheUpdater.broadcast.CANCELLED", true);
    }

    /**
     * A file not written yet starts as an empty map.
     */
    @Override
    String work(Intent intent)
    {
        // Replaced by SAVED only when the final write succeeds.
        String result = "garsario.ilayaraja.melody.songs.AudioCacheUpdater.broadcast.ERROR";
        String fileName = intent.getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("garsario.ilayaraja.melody.songs.extra.KEY");
        // A registered map is used first, so changes held only in memory are not lost by reading
        // an older copy from disk.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try
        {
            if (null == cache)
            {
                cache = AudioCacheLoader.read(this, fileName);
            }
        }
        catch (FileNotFoundException e)
        {
            // A fresh map gives the item somewhere to live; the write below then creates the file.
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
        catch (IOException | XmlPullParserException | RuntimeException e)
        {
            // An unreadable file is left as it is: with no map nothing is written and the answer
            // stays ERROR.
            cache = null;
        }
        if (null != cache)
        {
            // Only the flag, path and status change; size and progress keep what the map held,
            // which is zero for a new item.
            cache.setItemFlag(key, true);
            cache.setItemPath
                (key, intent.getStringExtra("garsario.ilayaraja.melody.songs.extra.PATH") );
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // Writes the whole map, not just this item.
            if (true == AudioCacheSaver.write(this, fileName, cache) )
            {
                result = "garsario.ilayaraja.melody.songs.AudioCacheUpdater.broadcast.SAVED";
            }
        }
        return result;
    }
}
