/*
 * Lets a bound client register one listener that receives each cache entry's status change, with
 * the entry's URI and its new status.
 */
package com.RalreRa.ShreyaSongs;

/**
 * What a bound client of the audio cache can attach to. The service sends each status change to
 * the listener set here as well as broadcasting it.
 */
public interface AudioCacheController
{
    interface StatusListener
    {
        void onStatusChanged (String fromUri, CacheItem.Status status);
    }

    void setStatusListener (StatusListener listener);
}
