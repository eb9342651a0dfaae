/*
 * A static check of the active network through ConnectivityManager, which rests on a context that
 * is set from outside.
 */
package garsario.ilayaraja.melody.songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands it the application context in
 * onCreate; without one no network counts as available.
 */
public class NetworkChecker
{
    /**
     * Static and package-visible, so it is set once and shared by every caller in the process.
     */
    static Context context;

    public static boolean isAvailable()
    {
        boolean result = false;
        if (null != context)
        {
            ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which counts as
            // unavailable, as does a network that is still connecting.
            NetworkInfo info = (null != manager) ? manager.getActiveNetworkInfo() : null;
            result = (null != info && true == info.isConnected() );
        }
        return result;
    }
}
