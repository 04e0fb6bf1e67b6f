/*
 * Handles only SET_DOWNLOADED and answers any other action with CANCELLED. It uses the map
 * registered under AUDIO_CACHE_FILENAME if there is one, and otherwise reads that file into a
 * fresh map, starting empty when there is no file. It then records KEY as kept and DOWNLOADED at
 * PATH and writes the whole map back.
 */
package com.RalreRa.ShreyaSongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file it was started for, when that file is no longer
 * the selected one. Every result carries the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater ()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        String result = "CANCELLED";
        if ("com.RalreRa.ShreyaSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.KEY");
            try
            {
                // A registered map is changed in place, so every other holder of it sees the new
                // entry.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                {
                    map = new AudioCacheMap(null);
                    File file = getFileStreamPath(filename);
                    // A missing file is not an error: the map starts empty, and the write below
                    // creates the file.
                    if (file.exists()) map.read(file);
                }
                map.setPath(key, intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.PATH"));
                map.markKept(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
                {
                    map.write(out);
                }
                result = "SAVED";
            }
            catch (IOException ex)
            {
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, "com.RalreRa.ShreyaSongs.AudioCacheUpdater.broadcast." + result, intent);
    }
}
