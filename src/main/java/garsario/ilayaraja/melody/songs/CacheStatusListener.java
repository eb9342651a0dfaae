/*
 * A callback that AudioCacheMap.setItemStatus invokes while it holds the map's lock.
 */
package garsario.ilayaraja.melody.songs;

/**
 * Told of each status set on an item of an AudioCacheMap, with the item's key.
 */
public interface CacheStatusListener
{
    /**
     * file carries the item's key, not a file path.
     */
    void onStatusChanged(String file, CacheItem.Status status);
}
