/*
 * A loopback HttpServer serves three paths, a complete audio file, an HTML page under an mp3 name
 * and a body that stalls after its first 1000 bytes until a latch opens, while a receiver on the
 * application records every cache and downloader broadcast in arrival order. Each test starts work
 * through startService, then polls with await, which idles the main looper and pumps started
 * intents into services until the expected broadcast appears or about ten seconds of sleeps pass.
 * Assertions then check files on disk, the service's item map and the order of STATUS_CHANGE
 * broadcasts.
 */
package com.dorvarel.reggaetonradio;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService with FileDownloader, AudioCacheSaver and AudioCacheLoader against a loopback
 * server. Services are started the way the app starts them (startService); the test hands every
 * started intent to its service, as the system would, and destroys services that stopped themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache service's broadcast actions; received and await match it plus the action
     * suffix.
     */
    private static final String C = "com.dorvarel.reggaetonradio.AudioCache.broadcast.";
    /**
     * Filled from a fixed seed, so the served bytes are the same on every run.
     */
    private final byte[] song = new byte[50000];
    /**
     * Holds the stalling handler after its first chunk; tearDown counts it down too, so a blocked
     * handler is freed when any test ends.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers keyed by service class name, so one instance per service is built and then
     * reused, as the system would.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Increases by one for each intent delivered through startCommand.
     */
    private int startId;
    private Application app;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port; url reads the bound port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Sending the exact length lets the final progress broadcast equal song.length, which
            // the first test checks.
            ex.sendResponseHeaders(200, song.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(song); }
        });
        server.createContext("/page.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the server send a chunked body; the test expects the HTML
            // content type to end the download in ERROR.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) { out.write("<html>moved</html>".getBytes()); }
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(song, 0, 1000);
                out.flush();
                // Waits at most ten seconds for the latch, keeping the download in DOWNLOADING
                // meanwhile.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(song, 1000, 1000);
            } catch (InterruptedException | java.io.IOException ignored) { }
        });
        // A cached pool keeps the stalled handler from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter("com.dorvarel.reggaetonradio.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.dorvarel.reggaetonradio.FileDownloader.broadcast.CANCELLED");
        for (String a : new String[]{"ALREADY_IN_CACHE", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ERROR",
                "CANCELLED", "LOADED", "SAVED", "DELETED"}) {
            filter.addAction(C + a);
        }
        // Every category an intent carries must appear in the filter, so this lets broadcasts that
        // carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Created but not started: tests call it directly through service, and started intents
        // reach this same instance through running.
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        service = controller.get();
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private void startCache(String action, String uri) {
        final Intent intent = new Intent(action, null, app, AudioCacheService.class);
        // Save and load intents carry no source URI.
        if (uri != null) intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        app.startService(intent);
    }

    /** Hands started intents to their services and destroys the services that stopped themselves. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void pumpServices() throws Exception {
        // First destroys and forgets services that called stopSelf, so a later intent builds a
        // fresh instance.
        for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
            final ServiceController<? extends Service> c = it.next();
            if (shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                it.remove();
            }
        }
        Intent next;
        // Then delivers each pending started intent in order, building its service on first use.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            final String name = next.getComponent().getClassName();
            ServiceController c = running.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class) Class.forName(name), next).create();
                running.put(name, c);
            }
            // withIntent attaches the intent before startCommand, so onStartCommand receives it.
            c.withIntent(next).startCommand(0, ++startId);
        }
    }

    private List<Intent> received(String action) {
        final List<Intent> list = new ArrayList<>();
        for (Intent i : new ArrayList<>(broadcasts)) {
            if (i.getAction().equals(action)) list.add(i);
        }
        return list;
    }

    private List<String> statuses() {
        final List<String> list = new ArrayList<>();
        for (Intent i : received(C + "STATUS_CHANGE")) list.add(i.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return list;
    }

    private void await(String action) throws Exception {
        // Up to 500 rounds of 20 ms: each round idles the looper so posted broadcasts get
        // delivered, stops as soon as one matches, and otherwise pumps services and sleeps so
        // server and worker threads can progress.
        for (int i = 0; i < 500 && received(action).isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            if (!received(action).isEmpty()) break;
            pumpServices();
            Thread.sleep(20);
        }
        assertFalse("no " + action, received(action).isEmpty());
    }

    @Test
    public void downloadCachesFileThenAnswersFromCacheAndDeleteRemovesIt() throws Exception {
        final String uri = url("/song.mp3");
        startCache(AudioCacheService.ACTION_DOWNLOAD, uri);
        await(C + "DOWNLOADED");

        final File file = new File(service.getLocalPath(uri));
        // The file must lie inside the cache directory and hold exactly the served bytes.
        assertTrue(file.getPath().startsWith(service.getCachePath()));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(service.isDownloaded(uri));
        // Statuses must arrive in exactly this order with no repeats, and the DOWNLOADING
        // broadcast only once.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(1, received(C + "DOWNLOADING").size());
        final List<Intent> progress = received("com.dorvarel.reggaetonradio.FileDownloader.broadcast.PROGRESS");
        assertFalse(progress.isEmpty());
        // The last progress broadcast reports all 50000 bytes.
        assertEquals(song.length, progress.get(progress.size() - 1)
                .getLongExtra("com.dorvarel.reggaetonradio.extra.PROGRESS_BYTES", 0));

        // A second request for the same URI is answered from the cache with the existing file's
        // path.
        startCache(AudioCacheService.ACTION_DOWNLOAD, uri);
        await(C + "ALREADY_IN_CACHE");
        assertEquals(file.getAbsolutePath(), received(C + "ALREADY_IN_CACHE").get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // Deleting the local copy needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startCache(AudioCacheService.ACTION_DELETE, uri);
        // The item stays in the map with status READY instead of being removed.
        await(C + "DELETED");
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedStillReportsIt() throws Exception {
        // File and map entry are set up by hand, so no download is needed.
        final File file = new File(app.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), song);
        service.setPath("http://a/song.mp3", file.getPath());
        service.setDownloaded("http://a/song.mp3", true);
        assertTrue(service.deleteItem("http://a/song.mp3"));
        // The service is destroyed right after deleteItem accepts the request; the DELETED
        // broadcast must still arrive.
        running.remove(AudioCacheService.class.getName()).destroy();
        await(C + "DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswerEndsInErrorAndNoNetworkStartsNothing() throws Exception {
        final String uri = url("/page.mp3");
        startCache(AudioCacheService.ACTION_DOWNLOAD, uri);
        await(C + "ERROR");
        // The HTML answer leaves the item in ERROR, with no file on disk and no DOWNLOADED
        // broadcast.
        assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getLocalPath(uri)).exists());
        assertTrue(received(C + "DOWNLOADED").isEmpty());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Without a network, download returns false, starts no service and does not even add the
        // URI to the map.
        assertFalse(service.download(url("/song.mp3"), false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.contains(url("/song.mp3")));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        final String uri = url("/slow.mp3");
        startCache(AudioCacheService.ACTION_DOWNLOAD, uri);
        // The first progress broadcast means the handler has sent its first chunk and is blocked,
        // so the download is mid-transfer.
        await("com.dorvarel.reggaetonradio.FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.Status.DOWNLOADING, service.getStatus(uri));

        // As the row's "cancel download" menu item does it.
        final Intent cancel = new Intent("com.dorvarel.reggaetonradio.FileDownloader.action.CANCEL", null,
                service.getApplicationContext(), FileDownloader.class);
        cancel.putExtra("com.dorvarel.reggaetonradio.extra.FROM_URI", uri);
        // Started like any other service; pumpServices builds the FileDownloader and delivers the
        // cancel to it.
        service.startService(cancel);
        pumpServices();
        // Releasing the handler lets the download reach its next chunk.
        slowRelease.countDown();
        // The download stops at its next chunk and reports CANCELLED again; the downloader, stopped
        // by the cancel, is destroyed only after that, so whatever it still had queued has run.
        final String stopped = "com.dorvarel.reggaetonradio.FileDownloader.broadcast.CANCELLED";
        // Up to 250 rounds of 20 ms; only the looper is idled here, so the stopped downloader is
        // not destroyed yet.
        for (int i = 0; i < 250 && received(stopped).size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A last pause and idle let remaining posted work run before pumpServices destroys the
        // stopped services.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        pumpServices();
        final File file = new File(service.getLocalPath(uri));
        // Exactly two CANCELLED broadcasts, no partial file, status CANCELLED, and neither
        // DOWNLOADED nor ERROR.
        assertEquals(2, received(stopped).size());
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));
        assertFalse(service.isDownloaded(uri));
        assertTrue(received(C + "DOWNLOADED").isEmpty());
        assertTrue(received(C + "ERROR").isEmpty());
    }

    @Test
    public void saveThenQueuedLoadRestoresTheMap() throws Exception {
        // Item 1 has a path, the downloaded flag, status DOWNLOADED and progress 40; item 2 is
        // only QUEUED.
        service.setPath("http://a/1.mp3", "/x/1.mp3");
        service.setDownloaded("http://a/1.mp3", true);
        service.setStatus("http://a/1.mp3", 40, CacheItem.Status.DOWNLOADED);
        service.setStatus("http://a/2.mp3", CacheItem.Status.QUEUED);

        // A load of the file being saved waits for the save.
        startCache(AudioCacheService.ACTION_SAVE_CACHE, null);
        startCache(AudioCacheService.ACTION_LOAD_CACHE, null);
        pumpServices();
        // queuedLoadFile holds the name of the file whose load is waiting.
        assertEquals("com.dorvarel.reggaetonradio_cache.dat", service.queuedLoadFile);
        await(C + "SAVED");
        assertTrue(new File(app.getFilesDir(), "com.dorvarel.reggaetonradio_cache.dat").exists());
        // Both changes come after the save, so the load must undo them: item 1's flag comes back
        // and item 3 disappears.
        service.setDownloaded("http://a/1.mp3", false);
        service.setPath("http://a/3.mp3", "/x/3.mp3");

        await(C + "LOADED");
        assertEquals("com.dorvarel.reggaetonradio_cache.dat", service.loadedFile);
        final CacheItem one = service.getItem("http://a/1.mp3");
        assertEquals("/x/1.mp3", one.path);
        assertTrue(one.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, one.status);
        assertEquals(40, one.progress);
        assertEquals(CacheItem.Status.QUEUED, service.getStatus("http://a/2.mp3"));
        // Item 3 being gone shows that loading replaces the map rather than merging into it.
        assertFalse(service.contains("http://a/3.mp3"));

        // The loaded map still reports its changes.
        broadcasts.clear();
        // A change to a loaded item must still broadcast STATUS_CHANGE, so the restored map
        // reports to the service like the original one.
        service.setStatus("http://a/2.mp3", CacheItem.Status.CANCELLED);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("CANCELLED"), statuses());
    }
}
