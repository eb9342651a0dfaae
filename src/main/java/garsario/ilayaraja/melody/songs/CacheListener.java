package garsario.ilayaraja.melody.songs;

/**
 * Marks AudioCacheService as the cache's listener. Nothing calls through it, so it has no member.
 */
public interface CacheListener
{
}
