/*
 * End-to-end download tests. A JDK HttpServer on a free loopback port serves generated song
 * bodies, and AudioCacheService drives FileDownloader through AndroidHost. They check queue order
 * and status callbacks, the download notification, the saved cache file, and reuse of kept songs.
 * They also cover HTTP and MIME failures, refusal when offline, cancelling by stopping the
 * downloader, and recording a download in the cache file that was selected when it was queued.
 */
package com.RalreRa.ShreyaSongs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private final AndroidHost host = new AndroidHost();
    private final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
    /**
     * Request counts per path. Server threads write it, hence a concurrent map.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * The last Accept header seen. volatile because a server thread writes it and the test thread
     * reads it.
     */
    private volatile String accepted;
    private HttpServer server;

    private static byte[] song (String path)
    {
        // Each path gets its own body, large enough to need several reads. For /a.mp3 that is
        // "song /a.mp3", 11 characters, repeated 5000 times, giving 55000 bytes.
        return ("song " + path).repeat(5000).getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void serve () throws IOException
    {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            accepted = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = song(path);
            try (OutputStream out = exchange.getResponseBody())
            {
                if (path.equals("/slow.mp3"))
                {
                    // The slow path sends its declared length in 10-byte pieces with a 20 ms pause
                    // after each. Its 70000 bytes take 7000 pieces, over two minutes, so a test
                    // can stop the transfer midway. It sets no Content-Type.
                    exchange.sendResponseHeaders(200, body.length);
                    for (int i = 0; i < body.length / 10; i++)
                    {
                        out.write(body, i * 10, 10);
                        out.flush();
                        Thread.sleep(20);
                    }
                }
                else if (path.endsWith(".mp3") || path.endsWith(".html"))
                {
                    // The html reply carries a charset parameter, which the downloader strips
                    // before comparing with the refused types.
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
                else exchange.sendResponseHeaders(404, -1);
            }
            catch (InterruptedException | IOException ex)
            {
                // The client went away.
            }
        });
        server.start();
    }

    @After
    public void shutDown ()
    {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private String url (String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Notification foreground ()
    {
        // The notification the service posts for downloads, or null when none is showing.
        return shadowOf(notifications).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsSongsOverHttp () throws Exception
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        service.selectFile("songs", false);
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        List<String> statuses = new ArrayList<>();
        int[] progressShown = new int[1];
        service.setStatusListener((fromUri, status) -> {
            // Records the last path segment with the status, for example "a.mp3 QUEUED".
            statuses.add(fromUri.substring(fromUri.lastIndexOf('/') + 1) + " " + status);
            // Captures the notification's progress maximum at the moment of DOWNLOADED, so the
            // last capture is b's, which equals b's byte count.
            if (status == CacheItem.Status.DOWNLOADED) progressShown[0] = foreground().extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        });
        // The test later checks that this is the first broadcast the app sent.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        // Both songs are accepted and queued before settle runs anything, and the notification
        // appears right away.
        assertTrue(service.download(a, false, true, play));
        assertTrue(service.queueDownload(b));
        assertNotNull(foreground());
        host.settle();

        assertArrayEquals(song("/a.mp3"), Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
        assertArrayEquals(song("/b.mp3"), Files.readAllBytes(new File(service.getFilePath(b)).toPath()));
        // The stored path is the one buildPath derives: the Music folder plus a.mp3.
        assertEquals(service.cacheMap.buildPath(a), service.getFilePath(a));
        assertEquals("audio/*", accepted);
        // Both are QUEUED before either starts, and b starts only after a is DOWNLOADED, which
        // shows one download at a time.
        assertEquals(Arrays.asList("a.mp3 QUEUED", "b.mp3 QUEUED", "a.mp3 DOWNLOADING", "a.mp3 DOWNLOADED",
            "b.mp3 DOWNLOADING", "b.mp3 DOWNLOADED"), statuses);
        assertTrue(service.isCached(a));
        assertTrue(service.isCached(b));
        assertEquals(song("/b.mp3").length, progressShown[0]);
        // The last DOWNLOADING and DOWNLOADED broadcasts belong to b and echo its FROM_URI and
        // TO_PATH.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED"})
        {
            assertEquals(b, host.last(name).getStringExtra(AndroidHost.EXTRA + "FROM_URI"));
            assertEquals(service.getFilePath(b), host.last(name).getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
        }
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Once the queue is empty, the notification is gone and the cache file has been saved
        // under songs.
        assertNull(foreground());
        assertEquals("songs", host.last("SAVED").getStringExtra(AndroidHost.EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("songs").exists());
    }

    @Test
    public void keptSongIsFetchedAgainOnlyWithOverwrite ()
    {
        String a = url("/a.mp3");
        // A DOWNLOAD intent as the first start both creates the service and fetches the song.
        AudioCacheService service = host.start(AndroidHost.intent("DOWNLOAD", "FROM_URI", a));
        assertTrue(service.isCached(a));

        host.start(AndroidHost.intent("DOWNLOAD", "FROM_URI", a));
        assertEquals(service.getFilePath(a), host.last("ALREADY_IN_CACHE").getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
        // A second DOWNLOAD of a kept song makes no request. It answers ALREADY_IN_CACHE, leaves
        // the status READY and shows no notification.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(a).getStatus());
        assertEquals(1, (int) hits.get("/a.mp3"));
        assertNull(foreground());

        // OVERWRITE forces a second request, which ends in DOWNLOADED.
        host.start(AndroidHost.intent("DOWNLOAD", "FROM_URI", a, "OVERWRITE", true));
        assertEquals(2, (int) hits.get("/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(a).getStatus());
    }

    @Test
    public void failedOrRefusedDownloadsReportIt ()
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        // Each row holds a path and a text that ERROR_MESSAGE must contain: one row for a 404 and
        // one for a refused text/html type.
        String[][] failures = {{"/gone.ogg", "404"}, {"/page.html", "text/html"}};
        for (String[] failure : failures)
        {
            String uri = url(failure[0]);
            host.start(AndroidHost.intent("DOWNLOAD", "FROM_URI", uri));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).getStatus());
            Intent error = host.last("ERROR");
            // The service's ERROR broadcast names the URI in FILE.
            assertEquals(uri, error.getStringExtra(AndroidHost.EXTRA + "FILE"));
            assertTrue(error.getStringExtra(AndroidHost.EXTRA + "ERROR_MESSAGE").contains(failure[1]));
            // Nothing is left at the target path after either failure.
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertNull(foreground());
        }

        // An empty URI is refused at once with false, and no notification is posted.
        assertFalse(service.download("", false, false, null));
        assertNull(foreground());
        // With no active network the download is refused too. The settle below shows that no
        // request reached the server.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/a.mp3"), false, false, null));
        assertNull(foreground());
        host.settle();
        assertNull(hits.get("/a.mp3"));
    }

    @Test
    public void stoppedDownloadIsCancelled () throws Exception
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        String uri = url("/slow.mp3");
        service.queueDownload(uri);
        // Runs the services without settling, because settle would wait out the whole slow body.
        host.startServices();
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so the
        // DOWNLOADING broadcast gets delivered.
        for (int i = 0; i < 500 && service.getCacheItem(uri).getStatus() != CacheItem.Status.DOWNLOADING; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Destroying the downloader sets its stopped flag, and stop joins the worker thread, so
        // the CANCELLED broadcast is queued before settle.
        host.stop(FileDownloader.class);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).getStatus());
        assertFalse(new File(service.getFilePath(uri)).exists());
        // Neither the target nor its .part file survives a cancel.
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        assertNull(foreground());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere ()
    {
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        String uri = url("/a.mp3");
        service.selectFile("first", false);
        service.queueDownload(uri);
        // Switching files while the download is queued means its result belongs to first, not to
        // the map now selected.
        service.selectFile("second", false);
        host.settle();

        assertEquals(uri, host.last("DOWNLOADED").getStringExtra(AndroidHost.EXTRA + "FROM_URI"));
        // The finished download is not in the current map for second.
        assertFalse(service.hasEntry(uri));
        // Dropping first from the registry makes the next selection load first from its file,
        // which must already hold the download.
        AudioCacheService.registerCache("first", null);
        service.selectFile("first", false);
        host.settle();
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).getStatus());
        assertEquals(service.cacheMap.buildPath(uri), service.getFilePath(uri));
    }
}
