/*
 * End-to-end tests of AudioCacheService's download, delete, save and load jobs. Start intents go
 * in through the service controller. runStartedServices hands any services it starts
 * (FileDownloader, loader, saver, updater) to controllers, and every cache broadcast is collected
 * in received. waitFor repeatedly idles the main looper and runs started services until a
 * condition holds, failing after ten seconds. A local HttpServer on a free port serves a full
 * track, an HTML page and a slow track held back by a latch. tearDown releases the latch, stops
 * the server and clears the static cache-map registry for the next test.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs, each started by the intent the pages send. Intents the services start are handed
 * to the named service the way Android would; a local HTTP server stands for the track host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev842139.app994095.";
    /**
     * A 20000-byte payload that setUp fills with i cast to byte, so the values cycle through all
     * 256 byte values. Comparing the whole array therefore checks both order and completeness.
     */
    private static final byte[] TRACK = new byte[20000];

    private Application app;
    private HttpServer server;
    /**
     * Holds back the second half of slow.mp3. It is counted down in the cancel test and in
     * tearDown, so no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every matching broadcast in arrival order. It is never trimmed, so broadcast() returns the
     * earliest one unless a test clears it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Started intents for services runStartedServices does not run, such as the autoplay PLAY sent
     * to AudioService.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Created on first use and reused, so later intents reach the same instance; downloader is
     * kept the same way.
     */
    private ServiceController<AudioCacheService> cacheService;
    private ServiceController<FileDownloader> downloader;
    /**
     * One counter for both controllers, incremented before use, so start ids run 1, 2, 3 and so on
     * and never repeat.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads keeps a blocked slow.mp3 handler from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Length 0 makes HttpServer send a chunked body; the text/html type is what makes this
            // path a refused download.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes("UTF-8"));
            exchange.close();
        });
        // Sends half the track, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full length though only half is sent at first, so the client keeps
            // waiting for the rest.
            exchange.sendResponseHeaders(200, TRACK.length);
            OutputStream body = exchange.getResponseBody();
            body.write(TRACK, 0, TRACK.length / 2);
            // Flushing pushes the first half out, so the downloader's .part file grows while the
            // rest is held back.
            body.flush();
            try {
                // If the wait times out after ten seconds, the rest is sent anyway.
                release.await(10, TimeUnit.SECONDS);
                body.write(TRACK, TRACK.length / 2, TRACK.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // The default category lets broadcasts that carry it match, as in the other cache tests.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets any slow handler finish before stop(0) shuts the server down
        // without delay.
        release.countDown();
        server.stop(0);
        for (String name : new String[] {"audio_cache.dat", "offline.dat", "other.dat"}) {
            // Registering null drops the static map for each cache file these tests use, so the
            // next test starts with no map in memory.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The intent a page sends for a track. */
    private Intent cacheIntent(String action, String url) {
        // An explicit intent for AudioCacheService with no data URI; the track URL travels in the
        // FROM_URI extra.
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        return intent;
    }

    private AudioCacheService cacheService() {
        if (cacheService == null) {
            cacheService = Robolectric.buildService(AudioCacheService.class).create();
        }
        return cacheService.get();
    }

    private void send(Intent intent) {
        cacheService();
        // Flags 0 and a fresh start id.
        cacheService.withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands every intent the services started to the named service, as Android would. */
    private void runStartedServices() {
        Intent intent;
        // Drains the queue in order. Intents started while one is being handled join the queue and
        // are run in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents with no component get an empty name and fall through to otherStarts.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    // One FileDownloader is kept across intents. The loader, saver and updater are
                    // built fresh for each intent and handled synchronously.
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            } else {
                otherStarts.add(intent);
            }
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets posted work start its services; the second idle delivers the
            // broadcasts those services posted before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives work on other threads, such as the HTTP server's, time to move
            // on.
            Thread.sleep(10);
        }
    }

    /**
     * First broadcast with that action, or null when there is none.
     */
    private Intent broadcast(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private void await(String action) throws InterruptedException {
        waitFor(() -> broadcast(action) != null);
    }

    private String downloadTrack() throws InterruptedException {
        String track = url("/track.mp3");
        send(cacheIntent("DOWNLOAD", track));
        await("DOWNLOADED");
        return track;
    }

    @Test
    public void downloadSavesTheTrackAndPlaysItThenFindsItInCache() throws Exception {
        // The pages select the cache file when bound.
        cacheService().selectFile("audio_cache.dat");
        String track = url("/track.mp3");
        // Aimed at AudioService by class name. runStartedServices does not run it, so it lands in
        // otherStarts when the cache service fires the pending intent.
        Intent play = new Intent(PREFIX + "audio.action.PLAY").setClassName(app, PREFIX + "AudioService");
        Intent download = cacheIntent("DOWNLOAD", track);
        download.putExtra(PREFIX + "extra.AUTOPLAY", true);
        download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        send(download);
        await("DOWNLOADED");

        AudioCacheService service = cacheService();
        CacheItem item = service.getCacheItem(track);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.playable);
        // The cached file matches the served bytes exactly and lies inside the cache directory.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getFilePath(track)).toPath()));
        assertTrue(service.getFilePath(track).startsWith(service.getCachePath()));
        // The map is saved after the download, and the playable flag is then read back from
        // audio_cache.dat on disk.
        await("SAVED");
        assertEquals(PREFIX + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat"), 10).getItem(track).playable);
        assertTrue(shadowOf(service).isForegroundStopped());

        send(cacheIntent("DOWNLOAD", track));
        // A second request for the same URL is answered from the cache instead of downloading
        // again.
        await("ALREADY_IN_CACHE");
        // A request that starts no download leaves no download notification up.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndUnreachableHostEndInError() throws Exception {
        // Binding then closing a socket yields a local port with no listener, so connecting to it
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/track.mp3";
        closed.close();

        for (String track : new String[] {url("/page.mp3"), unreachable}) {
            // Cleared for each case, so broadcast("ERROR") finds this case's reply.
            received.clear();
            send(cacheIntent("DOWNLOAD", track));
            await("ERROR");

            AudioCacheService service = cacheService();
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(track).state);
            assertFalse(service.getCacheItem(track).playable);
            assertFalse(new File(service.getFilePath(track)).exists());
            assertEquals(track, broadcast("ERROR").getStringExtra(PREFIX + "extra.FILE"));
            assertNotNull(broadcast("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String track = url("/slow.mp3");
        send(cacheIntent("DOWNLOAD", track));
        AudioCacheService service = cacheService();
        // Read before the download ends; the file in progress is this path plus ".part".
        String path = service.getFilePath(track);
        // Waits until the first half of slow.mp3 has reached the .part file.
        waitFor(() -> new File(path + ".part").length() > 0);

        service.cancelDownload(track);
        // Delivers whatever the cancel started before the server is released, then waits for the
        // CANCELLED state.
        runStartedServices();
        release.countDown();
        waitFor(() -> service.getCacheItem(track).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(path).exists());
        // An empty cache directory shows that neither the track nor its .part file remains.
        assertEquals(0, new File(service.getCachePath()).list().length);
    }

    @Test
    public void deleteRemovesTheCachedTrack() throws Exception {
        String track = downloadTrack();
        AudioCacheService service = cacheService();
        File file = new File(service.getFilePath(track));

        send(cacheIntent("DELETE", track));
        await("DELETED");

        assertFalse(file.exists());
        assertFalse(service.getCacheItem(track).playable);
        // TO_PATH holds the absolute path of the deleted file.
        assertEquals(file.getAbsolutePath(), broadcast("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void cacheSurvivesARestart() throws Exception {
        String track = downloadTrack();
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(PREFIX + "extra.FILENAME", "offline.dat");
        send(save);
        await("SAVED");
        cacheService.destroy();
        // Clearing the controller makes the next send build a fresh AudioCacheService.
        cacheService = null;
        // A new process starts with no map in memory.
        AudioCacheService.registerCacheMap("offline.dat", null);

        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(PREFIX + "extra.FILENAME", "offline.dat");
        send(load);
        // The load is asynchronous; the map appears in the registry once the loader has handled
        // the intent.
        waitFor(() -> AudioCacheService.getCacheMap("offline.dat") != null);
        cacheService().selectFile("offline.dat");

        CacheItem item = cacheService().getCacheItem(track);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.playable);
        assertTrue(new File(cacheService().getFilePath(track)).exists());
    }

    @Test
    public void downloadFinishedUnderAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = cacheService();
        service.selectFile("other.dat");
        String track = url("/track.mp3");
        send(cacheIntent("DOWNLOAD", track));
        // The user moves to another cache file before the download runs.
        service.selectFile("audio_cache.dat");
        await("DOWNLOADED");

        // The finished download is recorded in other.dat, the file selected when the request was
        // made, and read back from disk.
        AudioCacheMap other = AudioCacheMap.read(app.getFileStreamPath("other.dat"), 10);
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(track));
        assertTrue(other.getItem(track).playable);
        assertTrue(new File(other.getFilePath(track)).exists());
        // The map selected now does not list the track.
        assertFalse(service.isAvailable(track));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFailedUnderAnotherCacheFileEndsTheNotification() throws Exception {
        AudioCacheService service = cacheService();
        service.selectFile("other.dat");
        String track = url("/page.mp3");
        send(cacheIntent("DOWNLOAD", track));
        service.selectFile("audio_cache.dat");
        // page.mp3 is refused, so the test waits until the downloader has stopped itself after the
        // failure.
        waitFor(() -> downloader != null && shadowOf(downloader.get()).isStoppedBySelf());

        // The track is no longer pending in the selected map, and the foreground notification is
        // down.
        assertFalse(service.isPending(track));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
