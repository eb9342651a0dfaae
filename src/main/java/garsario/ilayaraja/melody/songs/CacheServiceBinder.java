/*
 * Wraps the service in a Binder so that a caller in the same process can reach its methods
 * directly, with no IPC.
 */
package garsario.ilayaraja.melody.songs;

import android.os.Binder;

/**
 * Returned by onBind, so that a caller bound in the same process gets the running service itself.
 */
public class CacheServiceBinder<T> extends Binder
{
    /**
     * Set once, at construction.
     */
    private final T service;

    public CacheServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
