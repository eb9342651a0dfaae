/*
 * Runs on CacheFileService's worker thread: work turns the intent's FILENAME into a parsed
 * AudioCacheMap through read and hands it to AudioCacheService, and the action it returns is what
 * the base class broadcasts back. read is static, so AudioCacheUpdater parses a file the same way
 * without a loader running.
 */
package garsario.ilayaraja.melody.songs;

import android.content.Context;
import android.content.Intent;

import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache under that name and answers LOADED; a missing file is answered
 * FILE_NOT_FOUND and an unreadable one ERROR. Each answer carries FILENAME and MERGE_AND_DELETE as
 * they were asked.
 */
public class AudioCacheLoader extends CacheFileService
{
    public AudioCacheLoader()
    {
        // Not started in the foreground, so the base class never calls startForeground for a
        // loader.
        super("garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.CANCELLED", false);
    }

    @Override
    String work(Intent intent)
    {
        // Stays LOADED unless reading throws, so putCache runs only after a whole file has parsed.
        String result = "garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.LOADED";
        String fileName = intent.getStringExtra
            ("garsario.ilayaraja.melody.songs.extra.FILENAME");
        try
        {
            AudioCacheService.putCache(fileName, read(this, fileName) );
        }
        catch (FileNotFoundException e)
        {
            result = "garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | XmlPullParserException | RuntimeException e)
        {
            result = "garsario.ilayaraja.melody.songs.AudioCacheLoader.broadcast.ERROR";
        }
        return result;
    }

    /**
     * The reader of the cache files, which AudioCacheUpdater shares.
     */
    static AudioCacheMap read(Context context, String fileName)
        throws IOException, XmlPullParserException
    {
        // Each read gets a map of its own with no delete listener, so nothing is reported when
        // that map drops items.
        AudioCacheMap map = new AudioCacheMap
            (AudioCacheService.defaultCacheSize(), null);
        // The stream is closed even when parsing throws; a missing file throws
        // FileNotFoundException here.
        try (FileInputStream stream = context.openFileInput(fileName) )
        {
            map.read(stream);
        }
        return map;
    }
}
