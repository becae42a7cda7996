/*
 * Tests AudioCacheService under Robolectric, against a local HTTP server that serves a short fake
 * MP3 and an HTML page. setUp registers one receiver that records every AudioCache broadcast in
 * received, and actions() turns those into short strings the tests compare against. Robolectric
 * does not run started services by itself, so runStartedServices takes each started intent, builds
 * the service it names and calls that service's onHandleIntent through reflection. start sends
 * requests straight to onStartCommand on the service under test, and await polls for broadcasts
 * that background threads send.
 */
package com.renvetro.ahmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the system's part: each service that the code starts is built and handed its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Tests add a key's last word to this prefix, for example EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.example.app.extra.";
    /**
     * Served at /song.mp3. The download test compares the cached file with these bytes.
     */
    private static final byte[] SONG = "not really an mp3".getBytes(StandardCharsets.UTF_8);

    /**
     * The receiver adds to this list on the main looper. Tests clear it between phases so that
     * actions() covers only the latest requests.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds only the controllers made by newService, which tearDown destroys. Instances built in
     * runStartedServices are not added here.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private Application app;
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();

        IntentFilter filter = new IntentFilter();

        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "SAVED", "LOADED", "DELETED", "ERROR"}) {
            // Example: "SAVED" becomes the action com.example.app.AudioCache.broadcast.SAVED.
            filter.addAction("com.example.app.AudioCache.broadcast." + action);
        }

        // With this category in the filter, broadcasts that carry CATEGORY_DEFAULT still match. A
        // filter without it would reject them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals SONG.length, so the client reads exactly those bytes.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes HttpServer use chunked encoding. The exchange then closes with
            // no body. Paths with no context, such as /missing.mp3, get a 404.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        service = newService();
    }

    private AudioCacheService newService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());

        // Returns the service from the controller just added.
        return services.get(services.size() - 1).get();
    }

    @After
    public void tearDown() {
        server.stop(0);

        // The broadcast manager outlives the test: a service left registered would answer the next.
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
    }

    /**
     * Builds each service started so far, in order, and hands it its intent, as the system would;
     * then delivers the broadcasts.
     */
    private void runStartedServices() throws Exception {
        // Runs pending main-looper tasks first, so services started from posted work are included.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedService removes each intent it returns. The loop therefore also picks up
        // services started while earlier intents were handled, and it ends when none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The class comes from the intent's component, so any IntentService-style class that
            // declares onHandleIntent(Intent) can be run this way.
            @SuppressWarnings("unchecked")
            Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);

            // onHandleIntent is protected, so reflection needs access turned on before invoke.
            onHandleIntent.setAccessible(true);
            // Each intent gets a fresh, created instance, as a system start would provide. The
            // instance is never destroyed.
            onHandleIntent.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            // Running the looper after each intent delivers that intent's broadcasts before the
            // next service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a broadcast that work off the main thread sends. */
    private Intent await(String action) throws InterruptedException {
        // Up to 1000 passes 10 ms apart, about 10 seconds in all, before it fails and lists the
        // actions seen.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();

            for (Intent intent : received) {
                // The leading dot stops partial matches: ".SAVED" does not match an action ending
                // in "DOWNLOADED". The first match in received wins, including one that arrived
                // before the wait began.
                if (intent.getAction().endsWith("." + action)) {
                    return intent;
                }
            }

            Thread.sleep(10);
        }

        throw new AssertionError("no " + action + " in " + actions());
    }

    /** The received broadcasts, each as its action's last word, with the status of a STATUS_CHANGE. */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();

        for (Intent intent : received) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");

            // Example: an action ending in "STATUS_CHANGE" with status QUEUED becomes
            // "STATUS_CHANGE QUEUED".
            actions.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }

        return actions;
    }

    private void start(String action, String extra, String value) {
        // Calls onStartCommand directly on the test thread with start id 1, without going through
        // startService.
        service.onStartCommand(new Intent("com.example.app.AudioCache.action." + action)
                .putExtra(EXTRA + extra, value), 0, 1);
    }

    private static AudioCacheMap readCacheFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return AudioCacheMap.read(in);
        }
    }

    /** Tracks a URI as downloaded to a file that exists, as a finished download leaves it. */
    private File cachedFile(String uri) throws IOException {
        // generatePath gives the service's own location for the URI, so the later checks look at
        // the file the service manages.
        File file = new File(service.cacheMap.generatePath(uri));

        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        service.cacheMap.setPath(uri, file.getPath());
        // The downloaded flag is set last, once the file and its path exist.
        service.cacheMap.setDownloaded(uri, true);

        return file;
    }

    @Test
    public void downloadCachesServedFileAndSavesActiveCache() throws Exception {
        String uri = base + "/song.mp3";

        // Services started by the switch are run here, and their broadcasts are cleared so that
        // only the download's broadcasts are compared.
        service.switchToCache("main", false);
        runStartedServices();
        received.clear();

        start("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();

        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), actions());
        // Index 4 is the DOWNLOADED broadcast, and its TO_PATH must match getFilePath.
        assertEquals(service.getFilePath(uri), received.get(4).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(service.isCached(uri));
        // The entry must also be saved to the file named "main" in the app's files directory.
        assertTrue(readCacheFile(app.getFileStreamPath("main")).isCached(uri));

        // A millisecond on, the status change below is newer than the save, and is saved too.
        Thread.sleep(2);
        received.clear();
        start("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
        // Asking again for a URI that is already cached changes the status to READY and sends
        // ALREADY_IN_CACHE in place of a new download.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE", "SAVED"), actions());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreErrors() throws Exception {
        // /missing.mp3 gets a 404 and /page returns HTML. Each must end as ERROR and leave no file
        // behind.
        for (String path : new String[] {"/missing.mp3", "/page"}) {
            String uri = base + path;

            received.clear();
            start("DOWNLOAD", "FROM_URI", uri);
            runStartedServices();

            assertTrue(actions().toString(), actions().contains("ERROR"));
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }

        // An empty URI is checked only for the service leaving the foreground.
        start("DOWNLOAD", "FROM_URI", "");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        // The .invalid domain never resolves, so these tests only work with files they create
        // themselves.
        String uri = "http://example.invalid/a.mp3";
        File file = cachedFile(uri);

        // runStartedServices is not called, and the deletion is seen only through await, since its
        // broadcast comes from work off the main thread.
        start("DELETE", "FROM_URI", uri);

        assertEquals(uri, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After deletion the item is still tracked, with status READY.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void savedCacheLoadsBackInANewProcess() throws Exception {
        String uri = "http://example.invalid/a.mp3";

        cachedFile(uri);
        start("SAVE_CACHE", "FILENAME", "saved");
        runStartedServices();

        assertEquals("saved", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readCacheFile(app.getFileStreamPath("saved")).isCached(uri));

        // The map under "saved" is set to null before a new service is built. The LOADED broadcast
        // expected below then shows the cache being read back from its file.
        AudioCacheService.putCacheMap("saved", null);
        service = newService();
        service.switchToCache("saved", false);
        runStartedServices();

        assertEquals("saved", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));

        received.clear();
        start("LOAD_CACHE", "FILENAME", "saved");
        runStartedServices();
        // "nothing" was never saved, so it yields ERROR, and the cache loaded before it stays
        // active.
        start("LOAD_CACHE", "FILENAME", "nothing");
        runStartedServices();

        assertEquals(Arrays.asList("LOADED", "ERROR"), actions());
        assertTrue(service.isCached(uri));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        String uri = base + "/song.mp3";

        service.switchToCache("first", false);
        start("DOWNLOAD", "FROM_URI", uri);
        // The switch happens after the download request but before that request runs.
        service.switchToCache("second", false);
        runStartedServices();

        assertEquals(uri, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(readCacheFile(app.getFileStreamPath("first")).isCached(uri));
        // The download is written to the file of the cache that was active when it was requested.
        // The cache that is active now does not track it.
        assertFalse(service.isTracked(uri));

        // A download that fails after a switch ends too: it is no longer pending.
        start("DOWNLOAD", "FROM_URI", base + "/missing.mp3");
        service.switchToCache("third", false);
        runStartedServices();

        assertTrue(shadowOf(service).isForegroundStopped());
        received.clear();
        // Without runStartedServices, only the queued status change appears. A URI that failed
        // earlier is accepted again as a new request.
        start("DOWNLOAD", "FROM_URI", base + "/missing.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED"), actions());
    }

    @Test
    public void mapPastItsSizeDeletesEldestFile() throws Exception {
        // A map with room for one entry, so the second cached file pushes it over its size.
        AudioCacheService.putCacheMap("small", new AudioCacheMap(1, null));
        service.switchToCache("small", false);
        File first = cachedFile("http://example.invalid/1.mp3");
        File second = cachedFile("http://example.invalid/2.mp3");

        // The older entry, 1.mp3, is the one deleted.
        assertEquals("http://example.invalid/1.mp3", await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(first.exists());
        assertFalse(service.isTracked("http://example.invalid/1.mp3"));

        // A folder that is not empty cannot be deleted as a file.
        assertTrue(second.delete() && second.mkdir() && new File(second, "child").createNewFile());
        // A status change for a third URI is followed by an ERROR naming the second file, which is
        // now a folder that still has a child in it.
        service.setItemStatus("http://example.invalid/3.mp3", CacheItem.CacheItemStatus.READY);

        assertEquals("Unable to delete " + second.getPath(), await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void boundClientQueriesActiveMap() {
        String uri = "http://example.invalid/dir/a.mp3";
        // The cast relies on onBind returning a ServiceBinder, and getService hands back the
        // service itself, as assertSame confirms.
        AudioCacheController controller = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();

        assertSame(service, controller);
        // The path lies under getCacheDirectory, so getRelativePath returns "a.mp3".
        service.cacheMap.setPath(uri, service.getCacheDirectory() + "/a.mp3");
        service.setItemStatus(uri, CacheItem.CacheItemStatus.QUEUED);
        // Running the looper delivers the status broadcast that setItemStatus sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.isTracked(uri));
        assertFalse(controller.isCached(uri));
        assertEquals("a.mp3", controller.getRelativePath(uri));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, controller.getCacheItem(uri).status);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED"), actions());
        // The STATUS_CHANGE broadcast carries the URI under the FILE extra.
        assertEquals(uri, received.get(0).getStringExtra(EXTRA + "FILE"));
    }
}
