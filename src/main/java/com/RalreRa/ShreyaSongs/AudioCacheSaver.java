/*
 * Runs as a foreground IntentService: onCreate posts the notification before any request is
 * handled. Each request then writes the named map as JSON into private app storage and broadcasts
 * SAVED, CANCELLED when no map is registered under that name, or ERROR. AudioCacheLoader and
 * AudioCacheUpdater reuse the static helpers for their result broadcasts, and the updater also
 * reuses the foreground notification.
 */
package com.RalreRa.ShreyaSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME into the app file of that name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver ()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so the service must go to the foreground, on the
     * channel that AudioCacheService makes.
     */
    static void startForeground (Service service)
    {
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build());
    }

    /**
     * Sends a result to AudioCacheService's receivers, with the extras the request carried.
     */
    static void broadcast (Context context, String action, Intent request)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every request extra, so receivers can tell from FILENAME which save or
        // load finished, and see any flags such as MERGE_AND_DELETE.
        broadcast.putExtras(request);
        // A local broadcast stays inside the app process and reaches only receivers registered
        // with this LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        if (map != null)
        {
            // try-with-resources closes the stream before the broadcast below, so the file is
            // complete by the time SAVED is received.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                map.write(out);
                result = "SAVED";
            }
            catch (IOException ex)
            {
                result = "ERROR";
            }
        }
        broadcast(this, "com.RalreRa.ShreyaSongs.AudioCacheSaver.broadcast." + result, intent);
    }
}
