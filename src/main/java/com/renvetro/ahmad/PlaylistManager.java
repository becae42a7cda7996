/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each stage is recorded as a LoadStatus, both in a field and in a private preferences
 * file, and each outcome is announced by a local broadcast. A LOAD runs through loadPlaylist and,
 * on success, broadcastLoaded stores the playlist in the static sharedPlaylist. EXPAND reads
 * sharedPlaylist, passes four string-array resources to an expander, puts the result back into
 * sharedPlaylist, and may then save it. SAVE writes whatever sharedPlaylist holds at that moment.
 * CANCEL is handled on the main thread in onStartCommand, which sets the volatile cancelled flag
 * and asks the current loader or expander to stop.
 */
package com.renvetro.ahmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    /** Prefix string for PlaylistManager-related keys. */
    public static String getKeyPrefix() {

        // Every action and broadcast name below begins with this prefix, so changing it changes
        // both what newLoadIntent sends and what receivers must filter on. The preference file
        // name in readStatus and storeStatus is written out separately and is not built from this
        // method.
        return "org.example.player.Audioplayer_1594904967_3c3a11eda2.PlaylistManager.";
    }

    /** Intent action keys and values. */
    private static final String ACTION_LOAD =
            getKeyPrefix() + "action.LOAD";
    /**
     * The request actions are private. Within this class only newLoadIntent builds a request,
     * while onStartCommand and onHandleIntent compare incoming actions against these constants.
     */
    private static final String ACTION_EXPAND =
            getKeyPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getKeyPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getKeyPrefix() + "action.CANCEL";

    /** Intent extra keys. */
    static final String EXTRA_FILENAME =
            "org.example.player.PlaylistManager.extra.FILENAME";
    /**
     * Each of the four resource-id extras names a string-array resource for EXPAND, and
     * onHandleIntent reads a missing one as 0.
     */
    static final String EXTRA_FILES_RES_ID =
            "org.example.player.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "org.example.player.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "org.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "org.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only newLoadIntent sets this extra, and it always sets 0. The 24-hour default in
     * onHandleIntent applies only to intents built elsewhere that leave the extra out.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "org.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only for EXPAND, and it takes effect only when that request's EXTRA_FILENAME is not
     * empty.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "org.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast action keys. */
    static final String NOTIFY_PLAYLIST_LOADED =
            getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED and ERROR carry EXTRA_STATUS. LOADED and EXPANDED are sent only after
     * sharedPlaylist has been replaced.
     */
    static final String NOTIFY_PLAYLIST_NOT_LOADED =
            getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String NOTIFY_PLAYLIST_EXPANDED =
            getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String NOTIFY_PLAYLIST_SAVED =
            getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String NOTIFY_ERROR =
            getKeyPrefix() + "broadcast.ERROR";

    /** Broadcast extra keys. */
    static final String EXTRA_STATUS =
            "org.example.player.PlaylistManager.extra.STATUS";
    /**
     * Carries Playlist.id. Loaded and expanded broadcasts always include it, while error
     * broadcasts include it only for EXPAND failures that had a shared playlist.
     */
    static final String EXTRA_PLAYLIST_ID =
            "org.example.player.PlaylistManager.extra.PLAYLIST_ID";

    /** Default shared preferences key to store load status. */
    private static final String KEY_STATUS =
            "STATUS";

    /** Background tasks. */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader field is replaced by every load and every save, and the expander by every EXPAND
     * that reaches the resource step. Neither is ever reset to null here, so CANCEL and onDestroy
     * act on whichever instance was assigned last.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * These are written on the main thread in onStartCommand and onDestroy and read on the worker
     * thread, so they must stay volatile.
     */
    private volatile boolean cancelled;

    /** Local Broadcast Manager instance. */
    private LocalBroadcastManager broadcastManager;

    /** The currently-shared playlist that will be loaded, expanded, and saved. */
    private static Playlist sharedPlaylist;

    /** The current status of the service, persisted in shared prefs. */
    private volatile LoadStatus
            status = LoadStatus.UNKNOWN;

    /** Empty constructor. */
    public PlaylistManager() {

        // This name is used for the worker thread.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Every broadcast helper uses this instance, so they all depend on onCreate having run
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService runs onHandleIntent on one worker thread, one intent at a time. A CANCEL
        // queued behind a running LOAD or EXPAND would arrive only after that work ended, so
        // cancel is handled here on the main thread. Its intent still goes to super and reaches
        // onHandleIntent, which does nothing with it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class sets the flag back to false. The stopSelf call below ends this
            // instance.
            cancelled = true;
            if (null != loader) {
                // The loader is stopped by writing its state directly, while the expander is
                // stopped through requestStop.
                loader.state = Playlist.PlaylistLoader.State.STOP_REQUESTED;
            }
            if (null != expander) {
                expander.requestStop();
            }
            // stopSelf with no start id stops the service even when other intents are queued.
            // IntentService quits its worker looper in onDestroy, so queued requests that have not
            // started are dropped.
            stopSelf();
        }

        // super queues the intent for onHandleIntent and supplies IntentService's start mode as
        // the return value.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // A loader is left running while the status is SAVING, so destroying the service does not
        // interrupt a save in progress. savePlaylist reuses the same loader field. Only tasks that
        // are NOT_STARTED or RUNNING are asked to stop.
        if (status != LoadStatus.SAVING &&
                (null != loader &&
                        (loader.state == Playlist.PlaylistLoader.State.NOT_STARTED ||
                                loader.state == Playlist.PlaylistLoader.State.RUNNING))) {
            loader.state = Playlist.PlaylistLoader.State.STOP_REQUESTED;
        }
        // Unlike the loader, the expander is asked to stop whatever the current status is.
        if (null != expander &&
                (expander.state == Playlist.PlaylistExpander.State.NOT_STARTED ||
                        expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.requestStop();
        }
        // super.onDestroy quits the worker looper. An onHandleIntent call already running carries
        // on until its own checks see the stop request.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent leaves the status unchanged and sends no broadcast.
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so a request with an empty
            // filename passes through LOADING and then ERROR_LOADING.
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the maximum age is 1000*60*60*24 = 86,400,000 ms.
            // newLoadIntent always sends 0, which turns the age check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    1000 * 60 * 60 * 24); // default is 24 hours
            if (null == filename || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                // A null filename leaves EXTRA_FILENAME out of the error broadcast, while an empty
                // string is still added.
                broadcastError(filename, null);
            } else {

                // do the loading
                Playlist rslt = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading returns and takes priority over the
                // result. The expander check can also match an expander left over from an earlier
                // EXPAND.
                if (cancelled || (null != loader && loader.isCancelled()) ||
                        (null != expander && expander.isCancelled())) {
                    // The cancellation status replaces whatever loadPlaylist stored, for example
                    // FRESH when the load had already finished.
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null == rslt) {
                    // A null result without cancellation means not found, stale, an I/O error or a
                    // stopped load. The status set by loadPlaylist is sent as EXTRA_STATUS.
                    broadcastNotLoaded(filename);
                } else {
                    // By this point FRESH is stored and AudioService has the playlist.
                    // broadcastLoaded then makes it the shared playlist.
                    broadcastLoaded(filename, rslt);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored before any checks, so isExpanding returns true while the
            // resource arrays are read and the expansion runs.
            setStatus(LoadStatus.EXPANDING);
            // The static field is read once, so the whole expansion and its broadcasts use one
            // playlist even if setSharedPlaylist is called meanwhile.
            final Playlist inPlaylist = sharedPlaylist;
            // The id is captured here so every error broadcast from this request names the
            // playlist the request started with.
            final String inPlaylistId;
            if (null != inPlaylist) {
                inPlaylistId = inPlaylist.id;
            } else {
                inPlaylistId = null;
            }
            // Resource ids come from the request, while the playlist id, path and other properties
            // come from inPlaylist.
            final int resIdFilenames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int resIdDescriptions =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int resIdTrackTypes =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // The same filename is used only as the save target once the expansion succeeds.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename still passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // rslt stays null on every path that does not reach expand, which leads to
            // ERROR_EXPANDING below.
            Playlist rslt = null;

            // Both early returns happen before a new expander is created, so the expander field
            // keeps whatever an earlier EXPAND left there.
            if (null == inPlaylist) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, inPlaylistId);
                return;
            } else if (cancelled) {
                // Because cancelled is never cleared, every EXPAND handled after a CANCEL in this
                // instance ends here.
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, inPlaylistId);
                return;
            } else {
                Resources resources = getResources();
                // When getResources returns null, no expansion runs and the request ends as
                // ERROR_EXPANDING, unless an expander left from earlier reports cancelled.
                if (null != resources) {
                    // instantiate the expander with the properties of the
                    //  currently loaded playlist
                    expander = new Playlist.PlaylistExpander(inPlaylist.id,
                                                             inPlaylist.path);
                    // The expander is assigned to the field before the arrays are read, so a
                    // CANCEL that arrives during the reads or during expand reaches it through
                    // requestStop.
                    if (null != expander) {
                        // getStringArray throws a NotFoundException if a
                        // resource id is missing or invalid.
                        String[] filesArray =
                                resources.getStringArray(resIdFilenames);
                        String[] titlesArray =
                                resources.getStringArray(resIdTitles);
                        String[] descArray =
                                resources.getStringArray(resIdDescriptions);
                        String[] trackTypeArray =
                                resources.getStringArray(resIdTrackTypes);
                        // Copy the remaining playlist properties to the expander.
                        expander.sourceUrl = inPlaylist.sourceUrl;
                        expander.playlistTitle = inPlaylist.title;
                        expander.outputUrl = inPlaylist.outputUrl;
                        // Copying these properties means the expanded result keeps the source
                        // playlist's URLs, title and last track type.
                        expander.lastTrackType = inPlaylist.lastTrackType;

                        // do the expansion
                        rslt = expander.expand(filesArray,
                                                 titlesArray,
                                                 descArray,
                                                 trackTypeArray
                        ).toPlaylist();
                    }
                }
            }

            // was expanding cancelled?
            if (null != expander && expander.isCancelled()) {
                // Cancellation takes priority over a result, so an expansion stopped partway
                // reports CANCELLED_EXPANDING even when rslt is not null.
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, inPlaylistId);
            } else if (null != rslt) {
                // EXPANDED is stored before AudioService is notified and before the broadcast, so
                // a receiver that calls readStatus sees EXPANDED.
                setStatus(LoadStatus.EXPANDED);
                // AudioService and the receivers get the expanded result. After
                // broadcastExpanded, sharedPlaylist holds rslt.
                AudioService.onPlaylistExpanded(rslt);
                broadcastExpanded(rslt);
                // The save runs on this same worker thread before the next queued intent. It moves
                // the status through SAVING to SAVED or ERROR_SAVING, so after a successful expand
                // and save the stored status is SAVED, not EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(rslt, filename);
                }
            } else {
                // Reached when resources were null or toPlaylist returned null without a
                // cancellation.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, inPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored before the null checks. savePlaylist stores it again only on the
            // path that actually writes the file.
            setStatus(LoadStatus.SAVING);
            // This saves whatever playlist is shared when the intent is handled. A null playlist
            // ends in ERROR_SAVING.
            final Playlist inPlaylist = sharedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename from a missing extra goes straight to savePlaylist, which reports
            // ERROR_SAVING.
            savePlaylist(inPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * Saves an expanded playlist to a file.
     *
     * @param playlist     The expanded playlist object. A null value results
     *                     in an error.
     * @param outputFile   The output filename.
     */
    private void savePlaylist(final Playlist playlist,
                              final String outputFile) {

        // success becomes true only after save returns normally and both SAVED and the saved
        // broadcast have gone out.
        boolean success = false;

        // An empty filename is rejected here just like a null one, so both end in ERROR_SAVING.
        if(null != playlist && null != outputFile && !"".equals(outputFile)) {
            setStatus(LoadStatus.SAVING);

            // The loader field is replaced so that a CANCEL or onDestroy reaches the save task
            // rather than an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    // Only IOException is caught. Any other exception from save leaves the status
                    // at SAVING and sends no broadcast.
                    loader.save(this, outputFile);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(outputFile);
                    success = true;
                } catch (IOException e) {
                    // The error status and broadcast come from the common failure block below, not
                    // from this catch.
                    e.printStackTrace();
                }
            }

        }
        // Every failure ends here with ERROR_SAVING and an error broadcast carrying the filename:
        // a null playlist, a null or empty filename, or an IOException.
        if (!success) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
        }
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename The path where the playlist is stored.
     * @param maxAge   The maximum age in milliseconds of the loaded playlist;
     *                 a value of 0 or less disables the check.
     * @return The loaded playlist, or null if it could not be loaded or is
     *         too old.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {

        // rslt becomes non-null only on the fresh-load path. Every other outcome returns null, and
        // a status is stored only on the stale, not-found and I/O-error paths.
        Playlist rslt = null;
        // The new loader is stored in the field before load begins, so a CANCEL that arrives
        // during the load can stop it.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // The clock is read before loading, so the age is measured from the start of this
                // request.
                final long millisecs = System.currentTimeMillis();
                // load can throw FileNotFoundException or another IOException, which are caught
                // below.
                loader.load(this, filename);
                // A cancelled or stopped load returns without changing the status, and
                // onHandleIntent decides what to report.
                if (loader.isCancelled() ||
                        loader.state == Playlist.PlaylistLoader.State.STOPPED) {
                    // Nothing is stored here, so the status stays at LOADING until onHandleIntent
                    // sets CANCELLED_LOADING. For a STOPPED loader that was not cancelled,
                    // broadcastNotLoaded reports LOADING.
                    return null;
                }

                // Check maxAge.
                final long dlAge = millisecs - loader.loadTime;

                // A negative age means loadTime is later than now and counts as stale. Example:
                // maxAge 86,400,000 and a playlist loaded 25 h ago give dlAge 90,000,000, so it is
                // STALE.
                if (maxAge > 0 && (dlAge < 0 || (dlAge > maxAge))) {
                    // Example with the 0 that newLoadIntent sends: maxAge > 0 is false, so this
                    // test is skipped whatever loadTime holds.
                    setStatus(LoadStatus.STALE);
                    return null;
                }
                // The Playlist is built only after the age check passes. The byte argument is
                // passed as 0 on every call.
                rslt = new Playlist(loader, this, (byte) 0);
                setStatus(LoadStatus.FRESH);
                // AudioService receives the playlist on the worker thread, before broadcastLoaded
                // makes it the shared playlist.
                AudioService.onPlaylistLoaded(rslt);
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first. This gives NOT_FOUND instead of ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                // The failed loader stays in the field, so a later onDestroy can still ask it to
                // stop if its state is NOT_STARTED or RUNNING.
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return rslt;
    }

    /**
     * Gets the current status code of the PlaylistManager.
     *
     * @param context A ContextWrapper.
     *
     * @return A LoadStatus value.
     */
    static LoadStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned when no status has ever been stored.
        LoadStatus rslt = LoadStatus.UNKNOWN;
        // This file name and mode must match storeStatus, or the status would be read from a
        // different file.
        SharedPreferences prefs = context.
                getSharedPreferences("org.example.player.Audioplayer_1594904967_3c3a11eda2.PlaylistManager",
                        Context.MODE_PRIVATE);
        // commit writes the file to storage, so the value can come from an earlier instance or an
        // earlier run. A stale LOADING or EXPANDING stays there until the next setStatus.
        if (null != prefs && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string no longer names a
            // LoadStatus constant, for example after a constant is renamed.
            rslt = LoadStatus.valueOf(prefs.
                    getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }

        return rslt;
    }

    /**
     * Gets a value indicating if the playlist is currently being expanded.
     *
     * @param context A ContextWrapper.
     * @return The value.
     */
    static boolean isExpanding(ContextWrapper context) {

        // These helpers read the preference afresh on every call, so callers on other threads see
        // each status once the worker thread has committed it.
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    /**
     * Gets a value indicating if the playlist is currently being
     * loaded or expanded.
     *
     * @param context A ContextWrapper.
     * @return The value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING);
    }

    /**
     * Gets a value indicating if the playlist is currently being
     * saved or expanded.
     *
     * @param context A ContextWrapper.
     * @return The value.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        LoadStatus status = readStatus(context);
        // SAVING covers both a SAVE request and the save that follows an EXPAND with saving turned
        // on.
        return (status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING);
    }

    /**
     * Sets a new status code and stores it in shared preferences.
     *
     * @param newStatus The new status code.
     */
    private void setStatus(LoadStatus newStatus) {

        // The field keeps a copy so that broadcasts can add status.name() without reading
        // preferences.
        status = newStatus;
        // status starts as UNKNOWN in each new instance even when the file holds an older value.
        // Every change goes through this method, so the field and the stored value move together.
        storeStatus(KEY_STATUS, newStatus);
    }

    /**
     * Stores the current status code in shared preferences.
     *
     * @param key    The key id.
     * @param status The new status code.
     */
    private void storeStatus(String key, LoadStatus status) {

        // The file name and MODE_PRIVATE match readStatus, which reads from the same file.
        SharedPreferences prefs = getSharedPreferences("org.example.player.Audioplayer_1594904967_3c3a11eda2.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // The enum name is stored as a string, which readStatus turns back into a
                // LoadStatus with valueOf.
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows. This blocks only the worker thread that calls setStatus.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a NOTIFY_PLAYLIST_SAVED event.
     *
     * @param outputUrl The path where the playlist was saved.
     */
    private void broadcastSaved(final String outputUrl) {

        // broadcast a 'saved' event
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(NOTIFY_PLAYLIST_SAVED);
        // A broadcast matches a filter only when every category on the intent is listed in that
        // filter, so receivers must add CATEGORY_DEFAULT to their IntentFilter.
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, outputUrl);
        // LocalBroadcastManager delivers within this process only, and it runs receivers later on
        // the main thread, not inside this call.
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Broadcast a NOTIFY_PLAYLIST_LOADED event and shares the loaded playlist.
     *
     * @param filename The path the playlist was loaded from.
     * @param playlist The loaded playlist.
     */
    private void broadcastLoaded(final String filename,
                                 final Playlist playlist) {

        Intent notifyIntent = new Intent();
        notifyIntent.setAction(NOTIFY_PLAYLIST_LOADED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is shared before the broadcast is sent, so receivers calling
        // getSharedPlaylist see this playlist.
        sharedPlaylist = playlist;
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        // playlist must not be null here. onHandleIntent calls this only with a non-null result.
        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Broadcast a NOTIFY_PLAYLIST_NOT_LOADED event.
     *
     * @param filename The path the playlist was to be loaded from.
     */
    private void broadcastNotLoaded(final String filename) {

        Intent notifyIntent = new Intent();
        notifyIntent.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is whatever loadPlaylist stored last, for example STALE or NOT_FOUND, or LOADING
        // when a stopped load left it unchanged.
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Broadcast a NOTIFY_PLAYLIST_EXPANDED event and shares the expanded
     * playlist.
     *
     * @param playlist The expanded playlist.
     */
    private void broadcastExpanded(final Playlist playlist) {

        Intent notifyIntent = new Intent();
        notifyIntent.setAction(NOTIFY_PLAYLIST_EXPANDED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast so that a following SAVE, or any receiver, gets the expanded
        // playlist.
        sharedPlaylist = playlist;
        // Unlike the loaded broadcast, this one carries no filename, even when a save follows.
        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Broadcast a NOTIFY_ERROR event.
     *
     * @param filename  The path to load the playlist from or save it to, if
     *                  the filename was set in the Intent.
     * @param playlistId The ID of the unexpanded playlist that the
     *                   error occurred in during expanding,
     */
    private void broadcastError(final String filename,
                                  final String playlistId) {

        // broadcast an 'error' event
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(NOTIFY_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when non-null, so receivers can tell a missing filename or id from
        // a present one.
        if (null != filename) {
            // Example: a save with an empty filename still adds EXTRA_FILENAME with an empty
            // value, while a null filename leaves it out.
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Creates an intent for loading an unexpanded playlist file.
     * @param context  The calling context.
     * @param filename The path to load the playlist from.
     * @return A new Intent.
     */
    static Intent newLoadIntent(final Context context,
                                         final String filename) {

        // The intent is explicit: it names this class as its component, sets the action and has no
        // data URI.
        Intent intent = new Intent(ACTION_LOAD,
                null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check, so any readable file loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Gets the shared, previously-loaded playlist.
     * It is the reference to the playlist, NOT a copy.
     *
     * @return A Playlist pointer, or null if no playlist has been loaded.
     */
    static Playlist getSharedPlaylist() {

        // Returns null until a load or expand succeeds or setSharedPlaylist is called, and again
        // after setSharedPlaylist(null).
        return sharedPlaylist;
    }

    /**
     * Sets the shared, previously-loaded playlist.
     *
     * @param inPlaylist The new playlist.
     */
    static void setSharedPlaylist(Playlist inPlaylist) {

        // The next EXPAND or SAVE uses this playlist, because both read the field when their
        // intent is handled, not when it is queued.
        sharedPlaylist = inPlaylist;
    }
}
