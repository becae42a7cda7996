/*
 * Tests the PlaylistManager service by sending LOAD, SAVE, EXPAND and CANCEL intents and checking
 * the local broadcasts, statuses and shared playlist that result. setUp listens for the five
 * notify actions, clears both static playlists and creates a fresh service. start passes each
 * intent to onStartCommand, and next pumps the main looper until a reply arrives. The cases cover
 * a save-then-load round trip, load failures, expansion from resource arrays, missing inputs, and
 * cancelling a load blocked on a named pipe together with an expansion queued behind it.
 */
package com.renvetro.ahmad;

import static com.renvetro.ahmad.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the playlist manager through its intents, handled on its own worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The receiver fills this list on the main thread, and next drains it in arrival order.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private ServiceController<PlaylistManager> controller;
    /**
     * Incremented on every start, so each onStartCommand call gets a new id.
     */
    private int startId;

    @Before
    public void setUp() {

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {NOTIFY_PLAYLIST_LOADED, NOTIFY_PLAYLIST_NOT_LOADED,
                NOTIFY_PLAYLIST_EXPANDED, NOTIFY_PLAYLIST_SAVED, NOTIFY_ERROR}) {
            filter.addAction(action);
        }
        // The filter lists the default category because a broadcast that carries a category
        // matches only filters that contain it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                received.add(intent);
            }
        }, filter);
        // Both static playlists start empty, so no test sees state left by an earlier one.
        setSharedPlaylist(null);
        AudioService.currentPlaylist = null;
        // The service is created but not started; each test sends its own intents through start.
        controller = Robolectric.buildService(PlaylistManager.class).create();
    }

    @After
    public void tearDown() {

        controller.destroy();
    }

    private void start(Intent intent) {

        // onStartCommand is called directly rather than through startService, so the intent goes
        // straight to the manager.
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    private static Intent action(String name) {

        // The action is the manager's key prefix followed by "action." and the name, so
        // action("LOAD") gives the prefix plus "action.LOAD".
        return new Intent(getKeyPrefix() + "action." + name);
    }

    /** Waits for the next broadcast, running the main looper that delivers it. */
    private Intent next(String expectedAction) throws InterruptedException {

        // The loop runs at most 1000 rounds with a 10 ms sleep each, about ten seconds, before the
        // assertion below fails with "no broadcast".
        for (int i = 0; i < 1000 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (received.isEmpty()) {
                Thread.sleep(10);
            }
        }
        assertFalse("no broadcast", received.isEmpty());
        // Broadcasts are removed oldest first, so a test must consume them in the order they were
        // sent.
        Intent intent = received.remove(0);
        assertEquals(expectedAction, intent.getAction());
        return intent;
    }

    private static Playlist samplePlaylist() {

        Playlist playlist = new Playlist("p1", "lists/p1");
        playlist.title = "Evening";
        playlist.sourceUrl = "http://example.invalid/source";
        playlist.outputUrl = "http://example.invalid/output";
        return playlist;
    }

    private Intent expandIntent(int titlesResId) {

        // Files, descriptions and track types are fixed; only the titles array changes from test
        // to test.
        return action("EXPAND")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, titlesResId)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {

        Playlist playlist = samplePlaylist();
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "first", "audio"));
        // SAVE writes the shared playlist, so it is set first and cleared afterwards to make the
        // load below read the file.
        setSharedPlaylist(playlist);
        start(action("SAVE").putExtra(EXTRA_FILENAME, "p1.json"));
        assertEquals("p1.json", next(NOTIFY_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        setSharedPlaylist(null);

        start(newLoadIntent(app, "p1.json"));

        Intent loaded = next(NOTIFY_PLAYLIST_LOADED);
        assertEquals("p1.json", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist shared = getSharedPlaylist();
        assertEquals(Arrays.asList("p1", "lists/p1", "Evening", "http://example.invalid/source",
                        "http://example.invalid/output"),
                Arrays.asList(shared.id, shared.path, shared.title, shared.sourceUrl, shared.outputUrl));
        assertEquals(1, shared.tracks.size());
        assertEquals("first", shared.tracks.get(0).description);
        // A successful load leaves the status FRESH and clears the busy flag.
        assertEquals(LoadStatus.FRESH, readStatus(app));
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test
    public void loadReportsMissingEmptyStaleAndBadFiles() throws Exception {

        start(newLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", next(NOTIFY_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        // An empty filename produces an error broadcast, while a missing file is only reported as
        // not loaded.
        start(newLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", next(NOTIFY_ERROR).getStringExtra(EXTRA_STATUS));

        setSharedPlaylist(samplePlaylist());
        start(action("SAVE").putExtra(EXTRA_FILENAME, "old.json"));
        next(NOTIFY_PLAYLIST_SAVED);
        File old = new File(app.getFilesDir(), "old.json");
        // The file is backdated 25 hours, and loading it then reports STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        start(action("LOAD").putExtra(EXTRA_FILENAME, "old.json"));
        assertEquals("STALE", next(NOTIFY_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
        start(newLoadIntent(app, "bad.json"));
        // A file that exists but does not parse gives ERROR_LOADING through the not-loaded
        // broadcast, not the error broadcast.
        assertEquals("ERROR_LOADING", next(NOTIFY_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandedPlaylistIsSharedAndSaved() throws Exception {

        setSharedPlaylist(samplePlaylist());

        // The expansion starts from the shared sample, and EXTRA_SAVE_AFTER_EXPANDING also writes
        // the result to the named file.
        start(expandIntent(R.array.playlist_titles)
                .putExtra(EXTRA_FILENAME, "expanded.json")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("p1", next(NOTIFY_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        // The expanded playlist also becomes the player's, while the title and output URL come
        // from the shared sample.
        assertEquals(2, AudioService.currentPlaylist.tracks.size());
        Playlist shared = getSharedPlaylist();
        assertEquals("Evening", shared.title);
        assertEquals("http://example.invalid/output", shared.outputUrl);
        assertEquals(2, shared.tracks.size());
        assertEquals("Track two", shared.tracks.get(1).title);
        // The save broadcast comes after the expanded one.
        next(NOTIFY_PLAYLIST_SAVED);

        setSharedPlaylist(null);
        start(newLoadIntent(app, "expanded.json"));
        next(NOTIFY_PLAYLIST_LOADED);
        // Reading the file back shows that it holds the expanded tracks.
        assertEquals("track2.mp3", getSharedPlaylist().tracks.get(1).file);
    }

    @Test
    public void expandAndSaveFailWithoutTheirInputs() throws Exception {

        // setUp left no shared playlist, so this expansion fails before using any arrays.
        start(expandIntent(R.array.playlist_titles));
        assertEquals("ERROR_EXPANDING", next(NOTIFY_ERROR).getStringExtra(EXTRA_STATUS));

        setSharedPlaylist(samplePlaylist());
        // Even with a shared playlist, this titles array, unrelated to the others, gives
        // ERROR_EXPANDING.
        start(expandIntent(android.R.array.emailAddressTypes));
        assertEquals("ERROR_EXPANDING", next(NOTIFY_ERROR).getStringExtra(EXTRA_STATUS));

        // A SAVE with no filename fails even though a playlist is shared.
        start(action("SAVE"));
        assertEquals("ERROR_SAVING", next(NOTIFY_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsRunningLoadAndQueuedExpansion() throws Exception {

        // The load blocks on a pipe until this test writes the playlist into it.
        File pipe = new File(app.getFilesDir(), "pipe.json");
        assertTrue(app.getFilesDir().isDirectory() || app.getFilesDir().mkdirs());
        // Opening a FIFO for reading blocks until a writer opens it, which holds the load inside
        // FileInputStream.open.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        setSharedPlaylist(samplePlaylist());
        start(newLoadIntent(app, "pipe.json"));
        // The expansion is sent while the load is still blocked, so it waits behind it.
        start(expandIntent(R.array.playlist_titles));

        boolean blocked = false;
        // Every thread's stack is scanned until one is in PlaylistLoader.load opening the file,
        // for up to about ten seconds.
        for (int i = 0; i < 1000 && !blocked; i++) {
            Thread.sleep(10);
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                String trace = Arrays.toString(stack);
                blocked |= trace.contains("PlaylistLoader.load(") && trace.contains("FileInputStream.open");
            }
        }
        assertTrue("the load is not waiting on the pipe", blocked);
        // While the load runs, only the loading flags are set; expanding and saving are not
        // reported yet.
        assertEquals(LoadStatus.LOADING, readStatus(app));
        assertTrue(isLoadingOrExpanding(app));
        assertFalse(isExpanding(app));
        assertFalse(isSavingOrExpanding(app));

        // CANCEL is sent while the load is blocked, and writing to the pipe afterwards lets the
        // load return.
        start(action("CANCEL"));
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("{\"id\":\"p2\",\"tracks\":[{\"file\":\"a.mp3\"}]}".getBytes(StandardCharsets.UTF_8));
        }

        // The running load and the queued expansion are both reported cancelled, in that order.
        assertEquals("CANCELLED_LOADING", next(NOTIFY_ERROR).getStringExtra(EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", next(NOTIFY_ERROR).getStringExtra(EXTRA_STATUS));
        // The p2 playlist read from the pipe is dropped, so the shared one is still the sample.
        assertEquals("p1", getSharedPlaylist().id);
        assertNull("the stopped load is no player's playlist", AudioService.currentPlaylist);
        // Nothing follows the cancel error: its status stays and no second error comes.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoadStatus.CANCELLED_EXPANDING, readStatus(app));
        assertTrue(received.isEmpty());
    }
}
