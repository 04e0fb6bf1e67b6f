package com.RalreRa.ShreyaSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                {
                    map = new AudioCacheMap(null);
                    File file = getFileStreamPath(filename);
                    if (file.exists()) try (InputStream in = new FileInputStream(file))
                    {
                        map.read(in);
                    }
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
        Intent broadcast = new Intent("com.RalreRa.ShreyaSongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
