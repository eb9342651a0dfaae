/*
 * Keeps the cache's items in insertion order, capped at capacity, and turns them to and from XML.
 * Every setter goes through item, so setting any field of an unknown key adds that key. Adding one
 * past capacity pushes the eldest item out and starts a background delete of its file, and
 * deleteListener later hears the result on the main thread. statusListener hears every status set
 * while the map's lock is held.
 */
package garsario.ilayaraja.melody.songs;

import android.net.Uri;
import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by URI, in the order they were added. Its methods are synchronized, since
 * the saver, loader and updater read and write maps off the main thread.
 */
public class AudioCacheMap
{
    public interface MapDeleteCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map with the default capacity and no delete listener.
     */
    public static final AudioCacheMap defaultInstance = new AudioCacheMap
        (AudioCacheService.defaultCacheSize(), null);

    /**
     * Package-visible and set by callers; while it is null, setItemStatus tells no one.
     */
    CacheStatusListener statusListener;

    MapDeleteCallback deleteListener;

    /**
     * Fixed at construction; removeEldestEntry compares size() with it after each insertion.
     */
    private final int capacity;

    /**
     * Holds at most capacity items: past it the eldest is dropped and its file deleted.
     */
    private final Map<String,CacheItem> items = new LinkedHashMap<String,CacheItem>()
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
        {
            // LinkedHashMap asks this after every insertion, so with capacity 3 the fourth new key
            // makes size() 4 and drops the first key added. Order is by insertion only: setting an
            // existing key again does not make it younger.
            boolean result = (size() > capacity);
            if (true == result)
            {
                // The file's delete is started before the entry leaves the map; the delete itself
                // runs later, off this thread.
                deleteFile(eldest.getValue() );
            }
            return result;
        }
    };

    public AudioCacheMap(int size, MapDeleteCallback deleteListener)
    {
        this.capacity = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Deletes the dropped item's file in the background, when there is one, and reports the result
     * to deleteListener.
     */
    private void deleteFile(CacheItem item)
    {
        // Captured for the callback, so it reports the values the item had when it was dropped.
        final String key = item.key;
        final String path = item.path;
        // An item never given a path, or whose file is already gone, is dropped silently with no
        // callback.
        if (path.length() > 0 && new File(path).exists() )
        {
            new FileDeleter(new FileDeleter.FileDeleteCallback()
                {
                    @Override
                    public void onComplete(boolean success)
                    {
                        // Read when the delete ends, not when it starts, so a listener cleared
                        // meanwhile hears nothing.
                        if (null != deleteListener)
                        {
                            deleteListener.onDeleted(key, path, success);
                        }
                    }
                } ).execute(path);
        }
    }

    /**
     * The item under key, added as a new one when there is none.
     */
    private CacheItem item(String key)
    {
        CacheItem result = items.get(key);
        if (null == result)
        {
            // Created under the lock the public setters hold; this put may evict the eldest item.
            result = new CacheItem(key);
            items.put(key, result);
        }
        return result;
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        // A key not held reports false, the empty item's default.
        return getItem(key).cached;
    }

    /**
     * Gives CacheItem.empty() for a key the map does not hold; the getters below give "".
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem result = items.get(key);
        // A fresh empty item each time, so changes made to it are never kept in the map.
        return (null != result) ? result : CacheItem.empty();
    }

    public synchronized String getItemPath(String key)
    {
        return getItem(key).path;
    }

    public synchronized String getItemKey(String key)
    {
        return getItem(key).key;
    }

    /**
     * The public Music directory, where the songs are downloaded.
     */
    public String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory
            (Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in getDirectory named after the URI's last segment; while a file holds it, a number
     * is put in front: "song.mp3", then "1-song.mp3", "2-song.mp3".
     */
    public String createItemPath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if (null == name)
        {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int number = 1; true == file.exists(); number++)
        {
            file = new File(getDirectory(), number + "-" + name);
        }
        return file.getAbsolutePath();
    }

    public synchronized void setItemPath(String key, String path)
    {
        item(key).path = path;
    }

    /**
     * Each status set is passed on to statusListener.
     */
    public synchronized void setItemStatus(String key, CacheItem.Status status)
    {
        // The status is stored before the listener runs, so a listener that reads the map sees the
        // new value.
        item(key).status = status;
        if (null != statusListener)
        {
            // Called inside the synchronized method, so the listener runs holding this map's lock.
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemFlag(String key, boolean flag)
    {
        item(key).cached = flag;
    }

    public synchronized void setItemSize(String key, int size)
    {
        item(key).size = size;
    }

    public synchronized void setItemProgress(String key, int progress, CacheItem.Status status)
    {
        // Progress is stored before setItemStatus notifies, so a listener sees the new progress
        // together with the status.
        item(key).progress = progress;
        setItemStatus(key, status);
    }

    /**
     * Puts the other map's entries into this one; an entry of the other map replaces one under the
     * same key.
     */
    public synchronized void merge(AudioCacheMap other)
    {
        // The CacheItem objects themselves are shared, so a later change through either map shows
        // in both. putAll inserts one entry at a time, so a merge that takes the size past
        // capacity evicts entries and deletes their files like any other insertion.
        items.putAll(other.items);
    }

    /**
     * Writes the plainest XML that keeps every field of every item:
     * &lt;cache&gt;&lt;item key path size progress status cached/&gt;...&lt;/cache&gt;.
     */
    public synchronized void write(OutputStream stream) throws IOException
    {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(stream, "UTF-8");
        // Declares UTF-8 and standalone in the XML header, matching the encoding that read passes
        // to the parser.
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "cache");
        // Items come out in insertion order, so reading the file back keeps the same eviction
        // order.
        for (CacheItem item : items.values() )
        {
            serializer.startTag(null, "item");
            serializer.attribute(null, "key", item.key);
            serializer.attribute(null, "path", item.path);
            serializer.attribute(null, "size", String.valueOf(item.size) );
            serializer.attribute(null, "progress", String.valueOf(item.progress) );
            // The enum's name, which read turns back into a constant with Status.valueOf.
            serializer.attribute(null, "status", item.status.name() );
            serializer.attribute(null, "cached", String.valueOf(item.cached) );
            serializer.endTag(null, "item");
        }
        serializer.endTag(null, "cache");
        serializer.endDocument();
    }

    /**
     * Puts the items of XML written by write into this map. A missing or malformed attribute
     * throws a RuntimeException.
     */
    public synchronized void read(InputStream stream) throws IOException, XmlPullParserException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, "UTF-8");
        // Walks every event to the end of the document; only item start tags are used, so the
        // cache element and any whitespace are skipped.
        for (int event = parser.getEventType(); XmlPullParser.END_DOCUMENT != event;
            event = parser.next() )
        {
            if (XmlPullParser.START_TAG == event && "item".equals(parser.getName() ) )
            {
                CacheItem item = new CacheItem(parser.getAttributeValue(null, "key") );
                item.path = parser.getAttributeValue(null, "path");
                // Integer.parseInt throws NumberFormatException for a missing or non-numeric size
                // or progress.
                item.size = Integer.parseInt(parser.getAttributeValue(null, "size") );
                item.progress = Integer.parseInt(parser.getAttributeValue(null, "progress") );
                // valueOf throws for a name that no Status constant has.
                item.status = CacheItem.Status.valueOf(parser.getAttributeValue(null, "status") );
                item.cached = Boolean.parseBoolean(parser.getAttributeValue(null, "cached") );
                // When a key is read twice, or is already in the map, the last item read wins; new
                // keys may evict older ones.
                items.put(item.key, item);
            }
        }
    }
}
