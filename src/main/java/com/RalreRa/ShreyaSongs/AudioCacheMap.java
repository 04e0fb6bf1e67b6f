/*
 * Holds cache entries keyed by source URI in a ConcurrentHashMap, so the service and worker
 * threads can use it at the same time. The setters create an entry on first use, while the getters
 * never do and return a blank item for unknown or null URIs. Only setStatus notifies the status
 * listener, and only on a real change. write and read turn the map into JSON and back, and
 * mergeFrom folds another map's entries into this one.
 */
package com.RalreRa.ShreyaSongs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's URI to entry map. Its file form is one JSON object that maps each URI to its path,
 * kept flag and status.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleted (String fromUri, String toPath, boolean success);
    }

    /**
     * One map shared by every user of this field, so entries set on it are seen by all of them.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * setStatus copies this into a local before the null check, so a listener cleared by another
     * thread in between cannot lead to a call on null.
     */
    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap (DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create: an unknown URI gets a default item (READY, empty path, not kept, progress 0),
     * and that item stays in the map.
     */
    private CacheItem item (String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    final boolean hasEntry (String fromUri)
    {
        // A null URI never counts as an entry, which also keeps the ConcurrentHashMap lookup from
        // throwing on null.
        return fromUri != null && items.containsKey(fromUri);
    }

    final boolean isCached (String fromUri)
    {
        return hasEntry(fromUri) && items.get(fromUri).kept;
    }

    final CacheItem getItem (String fromUri)
    {
        // An unknown URI gets a throwaway blank item, so changes made to it never reach the map.
        return hasEntry(fromUri) ? items.get(fromUri) : CacheItem.empty();
    }

    final String getFilePath (String fromUri)
    {
        return getItem(fromUri).path;
    }

    final void setStatus (String fromUri, CacheItem.Status status)
    {
        CacheItem item = item(fromUri);
        // Setting the same status again fires no callback. A new URI set to READY gets an entry
        // but no callback, because new items already start READY.
        if (item.status == status) return;
        item.status = status;
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    final void setProgress (String fromUri, int progress)
    {
        // Progress changes fire no callback, so listeners see only status changes.
        item(fromUri).progress = progress;
    }

    final void markKept (String fromUri, boolean keep)
    {
        item(fromUri).kept = keep;
    }

    final void setPath (String fromUri, String path)
    {
        item(fromUri).path = path;
    }

    /**
     * The map has no Context, so downloads go into a fixed folder of the shared Music directory.
     */
    final String getDirectory ()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ShreyaSongs").getPath();
    }

    final String buildPath (String fromUri)
    {
        return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getPath();
    }

    /**
     * Copies the other map's entries over this one's. Where both held a URI at different files,
     * the file of this map's entry is dropped, so it is deleted and reported.
     */
    final void mergeFrom (AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            // put stores the other map's CacheItem object itself, so both maps then share that
            // item.
            CacheItem old = items.put(entry.getKey(), entry.getValue());
            // Nothing is deleted when the URI is new here, the old entry had an empty path, or
            // both entries name the same path.
            if (old == null || old.path.length() <= 0 || old.path.equals(entry.getValue().path)) continue;
            File dropped = new File(old.path);
            // Only a file that still exists is deleted and reported. A missing file is skipped
            // without a callback.
            if (dropped.exists())
            {
                boolean success = dropped.delete();
                if (deleteListener != null) deleteListener.onDeleted(entry.getKey(), old.path, success);
            }
        }
    }

    final void write (OutputStream out) throws IOException
    {
        JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // Each entry becomes an object with path, kept and the status name. Progress is
                // not stored, so it reads back as 0.
                json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("kept", item.kept)
                    .put("status", item.status.name()));
            }
        }
        catch (JSONException ex)
        {
            throw new IOException(ex);
        }
        // The whole document is written as UTF-8 bytes in one call. The caller opens and closes
        // the stream.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    final void read (File file) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file))
        {
            // Reads until read returns -1 at end of file, so the whole file is collected before
            // any parsing.
            for (int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
        }
        try
        {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                // Keys go through item(), so an entry already present is overwritten field by
                // field, and entries not in the file are left alone.
                CacheItem item = item(key);
                item.path = entry.getString("path");
                item.kept = entry.getBoolean("kept");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // wrapped like a JSON error. Entries read before the failure stay in the map.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
            }
        }
        catch (JSONException | IllegalArgumentException ex)
        {
            throw new IOException(ex);
        }
    }
}
