/*
 * Runs on a worker thread, one intent at a time. It looks up the named file among the app's
 * private files, parses it into a fresh map and hands that map to AudioCacheService. It then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.RalreRa.ShreyaSongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map and registers it under that name. Every result
 * echoes the extras it was started with, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader ()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists())
        {
            try
            {
                // The map gets no delete listener. A parse failure throws before registerCache, so
                // nothing is registered for a broken file.
                AudioCacheMap map = new AudioCacheMap(null);
                map.read(file);
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
            catch (IOException ex)
            {
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, "com.RalreRa.ShreyaSongs.AudioCacheLoader.broadcast." + result, intent);
    }
}
