package com.RalreRa.ShreyaSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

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
            try (InputStream in = new FileInputStream(file))
            {
                AudioCacheMap map = new AudioCacheMap(null);
                map.read(in);
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
            catch (IOException ex)
            {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.RalreRa.ShreyaSongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
