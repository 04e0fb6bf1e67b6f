/*
 * Exercises AudioCacheService through an AndroidHost that starts and stops it and records what it
 * broadcasts. The tests cover start-up side effects, reading and writing cache entries through
 * methods and intents, deleting kept files, and what stopping leaves behind. Each test first sends
 * START to get the service instance, then calls methods on that instance or sends further intents
 * to it. Two fixed song URLs serve as cache keys.
 */
package com.RalreRa.ShreyaSongs;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
    private static final String A = "http://127.0.0.1/songs/a.mp3";
    private static final String B = "http://127.0.0.1/songs/b.mp3";

    private final AndroidHost host = new AndroidHost();

    /**
     * Reads LocalBroadcastManager's private receiver map by reflection so tests can count how many
     * receivers are registered before and after the service runs.
     */
    private Map<?, ?> receivers ()
    {
        return ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers");
    }

    @Test
    public void startMakesChannelRegistersReceiversAndBinds ()
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));

        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // One plus four receivers are expected after start; the stop test expects only one to
        // remain once the service is gone.
        assertEquals(1 + 4, receivers().size());
        // The binder returned for an arbitrary intent hands back the same service object that
        // start produced.
        assertSame(service, ((LocalBinder<?>) service.onBind(new Intent())).getService());
    }

    @Test
    public void entriesAreReadAndSetThroughTheService ()
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        List<String> heard = new ArrayList<>();
        service.setStatusListener((fromUri, status) -> heard.add(fromUri + " " + status));

        // Status, progress and keep changes arrive by direct calls and by a SET_ITEM intent, yet
        // all land on one entry. The listener hears only the two status changes, not the progress
        // or keep calls.
        service.setStatus(A, CacheItem.Status.QUEUED);
        service.setProgress2(A, 40);
        service.markKept(A, true);
        host.start(AndroidHost.intent("SET_ITEM", "FROM_URI", A, "STATUS", "DOWNLOADED"));

        assertTrue(service.hasEntry(A));
        assertTrue(service.isCached(A));
        assertEquals(40, service.getCacheItem(A).getProgress());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(A).getStatus());
        assertFalse(service.hasEntry(B));
        assertFalse(service.isCached(B));
        // An unknown URI gives an empty path and an item in READY status rather than null, while
        // hasEntry stays false.
        assertEquals("", service.getFilePath(B));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(B).getStatus());
        assertEquals(Arrays.asList(A + " QUEUED", A + " DOWNLOADED"), heard);
        Intent change = host.last("STATUS_CHANGE");
        assertEquals(A, change.getStringExtra(AndroidHost.EXTRA + "FILE"));
        assertEquals("DOWNLOADED", change.getStringExtra(AndroidHost.EXTRA + "STATUS"));
    }

    @Test
    public void deleteRemovesAKeptSongOrReportsWhyNot () throws Exception
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        File song = new File(host.app.getFilesDir(), "a.mp3");
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        service.cacheMap.setPath(A, song.getPath());
        service.markKept(A, true);
        // A directory with a child inside cannot be removed by a plain file delete, so B gives the
        // service a kept entry whose deletion fails.
        File undeletable = new File(host.app.getFilesDir(), "b.mp3");
        assertTrue(new File(undeletable, "inside").mkdirs());
        service.cacheMap.setPath(B, undeletable.getPath());
        service.markKept(B, true);

        host.start(AndroidHost.intent("DELETE", "FROM_URI", A));
        assertFalse(song.exists());
        assertFalse(service.isCached(A));
        // After a successful delete the entry falls back to READY, and the DELETED broadcast
        // carries both the URI and the removed path, with no ERROR sent.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(A).getStatus());
        assertEquals(A, host.last("DELETED").getStringExtra(AndroidHost.EXTRA + "FROM_URI"));
        assertEquals(song.getPath(), host.last("DELETED").getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
        assertNull(host.last("ERROR"));

        host.start(AndroidHost.intent("DELETE", "FROM_URI", B));
        // A failed delete leaves the entry cached and sends ERROR with the formatted
        // unable_to_delete_file message naming the directory path.
        assertTrue(service.isCached(B));
        Intent error = host.last("ERROR");
        assertEquals(B, error.getStringExtra(AndroidHost.EXTRA + "FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()), error.getStringExtra(AndroidHost.EXTRA + "ERROR_MESSAGE"));

        // An empty URI makes deleteCache return false.
        assertFalse(service.deleteCache(""));
    }

    @Test
    public void stopUnregistersReceiversAndSavesChanges ()
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        service.selectFile("songs", false);
        // settle lets the selection of the songs file take effect before entries are changed.
        host.settle();
        service.markKept(A, true);
        service.setStatus(A, CacheItem.Status.DOWNLOADED);

        host.stop(AudioCacheService.class);
        // Stopping leaves one receiver registered; the following settle lets the save finish
        // before the songs file is looked for in app storage.
        assertEquals(1, receivers().size());
        host.settle();
        assertTrue(host.app.getFileStreamPath("songs").exists());
    }
}
