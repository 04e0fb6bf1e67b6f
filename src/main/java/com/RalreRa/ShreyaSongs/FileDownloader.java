/*
 * An IntentService that runs one download per intent on its worker thread. It skips the fetch when
 * the target exists, unless OVERWRITE is set, and rejects non-2xx replies and refused MIME types.
 * It streams the body to a .part file, broadcasting PROGRESS at most every 250 ms, then renames
 * that file to TO_PATH and broadcasts DOWNLOADED. Any IOException deletes the part file and ends
 * in ERROR, or in CANCELLED once onDestroy has set the stopped flag.
 */
package com.RalreRa.ShreyaSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download after another. Every broadcast carries the
 * extras the download was started with.
 */
public class FileDownloader extends IntentService
{
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * volatile because onDestroy sets it on the main thread while the worker's copy loop reads it.
     */
    private volatile boolean stopped;

    public FileDownloader ()
    {
        super("FileDownloader");
    }

    /**
     * Every result carries the byte counts. ERROR and CANCELLED pass 0 and 0.
     */
    private void broadcast (Intent request, String action, String message, long transferred, long total)
    {
        Intent broadcast = new Intent("com.RalreRa.ShreyaSongs.FileDownloader.broadcast." + action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (message != null) broadcast.putExtra("com.RalreRa.ShreyaSongs.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.RalreRa.ShreyaSongs.extra.PROGRESS_BYTES", transferred);
        broadcast.putExtra("com.RalreRa.ShreyaSongs.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        File file = new File(intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.TO_PATH"));
        if (file.exists() && !intent.getBooleanExtra("com.RalreRa.ShreyaSongs.extra.OVERWRITE", false))
        {
            // An existing file counts as already downloaded and is reported with its length as
            // both progress and total. No connection is opened.
            broadcast(intent, "DOWNLOADED", null, file.length(), file.length());
            return;
        }
        // The body goes to a side file that replaces TO_PATH only once it is complete.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails. For example, a 404 gives a message starting
            // with "HTTP 404", which receivers get as ERROR_MESSAGE.
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.RalreRa.ShreyaSongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // matches a refused text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on to receivers
            // unchanged as the total.
            long total = connection.getContentLengthLong();
            long transferred = 0;
            long lastProgress = 0;
            broadcast(intent, "DOWNLOADING", null, 0, total);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                // The flag is tested before each read. A read already blocked on the network must
                // return before the loop can see a stop.
                for (int count; !stopped && (count = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, count);
                    transferred += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts. After that
                    // there is at most one PROGRESS per 250 ms, about four a second.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS)
                    {
                        lastProgress = now;
                        broadcast(intent, "PROGRESS", null, transferred, total);
                    }
                }
            }
            // A stopped transfer never reaches the rename, so the partial body stays out of
            // TO_PATH, and the catch below deletes it.
            if (stopped) throw new InterruptedIOException("stopped");
            if (!part.renameTo(file)) throw new IOException("Unable to write " + file.getPath());
            // This final PROGRESS reports the full count, because the throttle may have skipped
            // the last chunks.
            broadcast(intent, "PROGRESS", null, transferred, total);
            broadcast(intent, "DOWNLOADED", null, transferred, total);
        }
        catch (IOException ex)
        {
            // Runs for every failure, including those before the part file exists, in which case
            // delete just returns false.
            part.delete();
            if (stopped) broadcast(intent, "CANCELLED", null, 0, 0);
            else broadcast(intent, "ERROR", ex.getMessage(), 0, 0);
        }
        finally
        {
            // Runs on success and on failure, including when the response code or content type
            // check throws.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Stopping the service cancels the running transfer at its next chunk.
     */
    @Override
    public void onDestroy ()
    {
        stopped = true;
        super.onDestroy();
    }
}
