/*
 * A mutable record that AudioCacheMap fills through package-private fields. Code outside the
 * package reads it only through the final getters. A new item is READY, not kept, and has an empty
 * path and progress 0.
 */
package com.RalreRa.ShreyaSongs;

/**
 * One entry of the audio cache: where the song's file is, whether it is kept and how far it got.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.READY;
    String path = "";
    boolean kept;
    int progress;

    public static CacheItem empty ()
    {
        return new CacheItem();
    }

    public final Status getStatus ()
    {
        return status;
    }

    public final String getFilePath ()
    {
        return path;
    }

    public final boolean isKept ()
    {
        return kept;
    }

    public final int getProgress ()
    {
        return progress;
    }
}
