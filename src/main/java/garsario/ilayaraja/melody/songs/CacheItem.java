/*
 * Holds one cache entry's fields, which AudioCacheMap sets through package-private access and
 * writes out as XML attributes.
 */
package garsario.ilayaraja.melody.songs;

/**
 * One song of the cache, keyed by its URI. A new item is READY, not cached, with an empty path.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Not final, but AudioCacheMap stores each item under this same key.
     */
    String key;

    /**
     * Empty until a path is set; AudioCacheMap.deleteFile skips items whose path is empty.
     */
    String path = "";

    /**
     * Written to and read from the cache XML as a decimal int.
     */
    int size;

    int progress;

    Status status = Status.READY;

    /**
     * True once the file at path holds the downloaded song.
     */
    boolean cached;

    /**
     * Only the key is set; the other fields keep the defaults above.
     */
    CacheItem(String key)
    {
        this.key = key;
    }

    /**
     * A new item with an empty key, for callers that ask a service without a cache.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
