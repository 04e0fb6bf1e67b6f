/*
 * Reports whether the active network is connected. It reads this through a static Context, which
 * must be set before the first call.
 */
package com.RalreRa.ShreyaSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtil
{
    /**
     * Set by AudioCacheService in onCreate.
     */
    static Context context;

    static boolean isConnected ()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Having no ConnectivityManager and having no active network both count as offline.
        return info != null && info.isConnected();
    }
}
