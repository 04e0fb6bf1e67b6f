/*
 * Robolectric tests of cache persistence through AudioCacheService. They cover saving a map and
 * reloading it in a new service instance, merging an old cache file into the current one, and a
 * load requested while a save is still pending. Each test gets a fresh AndroidHost and checks
 * broadcasts by name and by their FILENAME extra.
 */
package com.RalreRa.ShreyaSongs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest
{
    /**
     * Nothing is fetched from these URIs; they serve only as map keys.
     */
    private static final String A = "http://127.0.0.1/songs/a.mp3";
    private static final String B = "http://127.0.0.1/songs/b.mp3";

    private final AndroidHost host = new AndroidHost();

    private long count (String name)
    {
        // Counts recorded broadcasts with that name, so repeats show up where last would return
        // only one.
        return host.broadcasts.stream().filter(b -> b.getAction().equals(AndroidHost.BROADCAST + name)).count();
    }

    @Test
    public void savedCacheLoadsBackInANewService ()
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        // Paths are set on the map directly, so no download is needed. Kept and status go through
        // the service.
        service.cacheMap.setPath(A, "/music/a.mp3");
        service.markKept(A, true);
        service.setStatus(A, CacheItem.Status.DOWNLOADED);
        service.cacheMap.setPath(B, "/music/b.mp3");
        service.setStatus(B, CacheItem.Status.ERROR);

        host.start(AndroidHost.intent("SAVE_CACHE", "FILENAME", "songs"));
        assertEquals("songs", host.last("SAVED").getStringExtra(AndroidHost.EXTRA + "FILENAME"));
        // With ONLY_IF_CHANGED set and nothing changed since the last save, no second SAVED
        // arrives, so the count stays at 1.
        host.start(AndroidHost.intent("SAVE_CACHE", "FILENAME", "songs", "ONLY_IF_CHANGED", true));
        assertEquals(1, count("SAVED"));

        host.stop(AudioCacheService.class);
        // After stopping the service and registering null under this name, the saved file is the
        // only source for what is checked below.
        AudioCacheService.registerCache("songs", null);
        service = host.start(AndroidHost.intent("START"));
        service.selectFile("songs", false);
        host.settle();
        assertEquals("songs", host.last("LOADED").getStringExtra(AndroidHost.EXTRA + "FILENAME"));
        assertEquals("/music/a.mp3", service.getFilePath(A));
        assertTrue(service.isCached(A));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(A).getStatus());
        assertEquals("/music/b.mp3", service.getFilePath(B));
        // B was never marked kept, so it reloads with its path and ERROR status but does not count
        // as cached.
        assertFalse(service.isCached(B));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(B).getStatus());

        host.start(AndroidHost.intent("LOAD_CACHE", "FILENAME", "absent"));
        // LOAD_CACHE for a name with no file ends in an ERROR broadcast.
        assertNotNull(host.last("ERROR"));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted () throws Exception
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        File oldSong = new File(host.app.getFilesDir(), "old-a.mp3");
        // A real one-byte file, so the merge has something to delete.
        Files.write(oldSong.toPath(), new byte[] {1});
        service.cacheMap.setPath(A, oldSong.getPath());
        service.markKept(A, true);
        service.cacheMap.setPath(B, "/music/b.mp3");
        service.markKept(B, true);
        // The current map, with A at old-a.mp3 and B kept, is saved as old. Then songs is
        // selected, and A is given a new path.
        host.start(AndroidHost.intent("SAVE_CACHE", "FILENAME", "old"));
        service.selectFile("songs", false);
        host.settle();
        service.cacheMap.setPath(A, "/music/a.mp3");
        service.markKept(A, true);

        // The loader is started directly with MERGE_AND_DELETE, which it echoes in its LOADED
        // broadcast.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
            .putExtra(AndroidHost.EXTRA + "FILENAME", "old")
            .putExtra(AndroidHost.EXTRA + "MERGE_AND_DELETE", true));
        host.settle();

        assertEquals("old", host.last("LOADED").getStringExtra(AndroidHost.EXTRA + "FILENAME"));
        assertTrue(service.isCached(B));
        // The current map's path for A wins over the one from old. The old song file is deleted
        // and reported through DELETED with its path in TO_PATH.
        assertEquals("/music/a.mp3", service.getFilePath(A));
        assertFalse(oldSong.exists());
        assertEquals(oldSong.getPath(), host.last("DELETED").getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        // After the merge, the file old is gone, reported as not found and no longer registered.
        assertTrue(AudioCacheService.wasNotFound(host.app, "old"));
        assertNull(AudioCacheService.getCacheMap("old"));
    }

    @Test
    public void loadAskedForDuringASaveWaitsForIt ()
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        service.selectFile("songs", false);
        host.settle();
        service.markKept(A, true);
        service.setStatus(A, CacheItem.Status.DOWNLOADED);

        // Both requests are made before any service runs. Only the saver is queued at this point,
        // so the load waits until the save has finished.
        service.saveCache("songs");
        service.loadCache("songs");
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(host.app).peekNextStartedService());

        host.app.startService(saver);
        host.settle();
        // SAVED must come before LOADED, and the loaded map still has A cached.
        assertTrue(host.broadcasts.indexOf(host.last("SAVED")) < host.broadcasts.indexOf(host.last("LOADED")));
        assertTrue(service.isCached(A));
    }
}
