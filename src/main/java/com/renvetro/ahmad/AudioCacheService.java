/*
 * Keeps one active audio cache map, which holds the state of each download URI, and drives the
 * downloader, loader, saver and updater services through intents, reacting to their local
 * broadcasts through four receivers that onCreate registers and onDestroy unregisters. Status
 * changes from the map pass through internalStatusListener, which stamps lastChangeTime and
 * rebroadcasts them; the cache is saved whenever lastChangeTime is later than lastSaveTime. Maps
 * are handed between components through the static cacheMaps registry, keyed by cache file name.
 * While downloads are counted in activeDownloads, the service stays in the foreground with a
 * progress notification; the last terminal event saves the cache and removes the notification.
 */
package com.renvetro.ahmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Process-wide registry of maps keyed by cache file name, created lazily on the first put.
     * startSaving places the map here before it starts the saver, and the loader's LOADED handler
     * reads the freshly loaded map back from here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private static final String TAG = "AudioCacheService";
    /**
     * markNotFound stores a true flag under this prefix plus the file name, in preferences named
     * after TAG.
     */
    private static final String PREF_PREFIX_NOT_FOUND = "notfound_";

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised once per queueDownload that gets past the pending check, and lowered again when
     * it starts no download. Each terminal downloader or updater event for a pending URI lowers
     * it; it is clamped at zero, and reaching zero saves the cache and removes the foreground
     * notification.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file being loaded. startLoading sets it and ignores repeat requests for
     * the same name; only loader broadcasts naming it clear it. It is null until onCreate sets it
     * to "", and equals(null) is false, so the null start behaves like "no load".
     */
    private String loadingFileName;
    /**
     * Name of the cache file being saved. startSaving skips a second request for the same name
     * until a saver broadcast for that name clears it.
     */
    private String savingFileName;
    /**
     * Stamped on every status change and merge; isChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * URIs with a download underway. Every removal site sets the set back to null when it empties,
     * so null and "no downloads" mean the same thing.
     */
    private Set<String> pendingDownloads;
    /**
     * Set only when the saver reports SAVED for the name being saved, so a cancelled or failed
     * save leaves the cache counted as changed.
     */
    private long lastSaveTime;
    /**
     * When non-null, it receives each status change after the local broadcast has gone out.
     */
    private AudioCacheController.StatusListener externalStatusListener;
    /**
     * A load waiting for the current save to finish; each saver outcome starts it and then clears
     * it.
     */
    private String queuedFileName = "";

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the active cache. queueDownload stamps it into each download intent, so the
     * downloader's broadcasts can be matched back to it through isForActiveCache.
     */
    String currentFileName = "";

    /**
     * Turns the map's delete outcome into a DELETED broadcast, or into an error broadcast whose
     * message names the path.
     */
    private AudioCacheMap.DeleteCallback mapDeleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction without a status listener; onCreate attaches one. switchToCache and
     * loader merges replace this instance later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);

    LocalBroadcastManager broadcastManager;

    /**
     * Order matters: the change time is stamped first, so a save triggered by a listener already
     * sees the map as changed.
     */
    private AudioCacheController.StatusListener internalStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatus(key, status);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Counts one more download before promoting the service. It uses the same notification id that
     * PROGRESS updates post to, so progress replaces this notification rather than adding another.
     */
    private void showForegroundNotification(Notification n) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * A null or empty key is ignored, and a null map removes the entry: putCacheMap("a", null)
     * drops "a". After the lazy creation the registry is never null, so the second check always
     * passes.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose FILENAME equals savingFileName, which ignores stale results
     * for other names. Each of the three outcomes clears savingFileName, so a later save of the
     * same name can start, then runs any queued load; only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent i) {
            String action = i.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = i.getStringExtra("com.example.app.extra.FILENAME");

                if (key != null && key.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(key);

                    // Cleared before the queued load starts, so the saving name no longer refers
                    // to a finished save.
                    savingFileName = "";

                    // startLoading clears queuedFileName itself when the names match. This
                    // explicit reset also covers the case where startLoading skips because that
                    // name is already loading.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = i.getStringExtra("com.example.app.extra.FILENAME");

                if (key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = i.getStringExtra("com.example.app.extra.FILENAME");

                if (key != null && key.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE, the map loaded under another name absorbs the
     * active map and takes its place, and the source file and its registry entry are removed.
     * Without the flag, a load of the active name is adopted through switchToCache. The other
     * actions only clear matching state or report errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent i) {
            String action = i.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = i.getStringExtra("com.example.app.extra.FILENAME");

                // Set only on the plain path, which then broadcasts LOADED and clears
                // loadingFileName. The merge path broadcasts for itself and leaves loadingFileName
                // unchanged.
                boolean isMergePending = false;

                boolean mergeAndDelete = i.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                if (key != null && key.length() > 0) {
                    if (mergeAndDelete) {
                        // A merge request for the active name itself does nothing.
                        if (!key.equals(currentFileName)) {
                            AudioCacheMap keyMap = getCacheMap(key);

                            // If no map was registered under key, nothing changes and no LOADED
                            // broadcast goes out.
                            if (keyMap != null) {
                                keyMap.deleteCallback = mapDeleteListener;
                                keyMap.statusListener = internalStatusListener;

                                // Absorbs only when the two maps are distinct instances, so a map
                                // is never merged into itself.
                                if (keyMap != cacheMap && cacheMap != null) {
                                    keyMap.absorb(cacheMap);
                                }

                                // The merged map becomes the active one, and the next line
                                // registers it under the active name so later lookups by that name
                                // find it.
                                cacheMap = keyMap;

                                putCacheMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves key inside the app's private files
                                // directory. The deletion runs asynchronously and its result is
                                // ignored.
                                File cacheFile = getFileStreamPath(key);
                                final String path = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(path);
                                }

                                // Records in preferences that the file for key is gone.
                                markNotFound(AudioCacheService.this, key);

                                // Drops the source name from the registry once its contents live
                                // in the active map.
                                putCacheMap(key, null);

                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(key);
                            }
                        }
                    } else if (key.equals(currentFileName)) {
                        isMergePending = true;

                        // With preserveMap true, a map registered under key takes over and keeps
                        // the items of the in-memory map. If none is registered, a new empty map
                        // is made and startLoading(key) is called, which is skipped as a repeat
                        // while loadingFileName still equals key.
                        switchToCache(key, true);
                    }

                    if (isMergePending) {
                        // A queued load of this same name is already done, so it is dropped.
                        if (key.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(key);

                        loadingFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = i.getStringExtra("com.example.app.extra.FILENAME");

                // A cancel for any name other than the loading one is ignored.
                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);

                    loadingFileName = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = i.getStringExtra("com.example.app.extra.FILENAME");

                // In merge mode a missing file is only recorded, with no error broadcast;
                // markNotFound ignores a null or empty key. In plain mode it counts as an error
                // only for the name being loaded.
                if (i.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = i.getStringExtra("com.example.app.extra.FILENAME");

                // Merge-mode errors stay silent; plain-mode errors are reported only for the name
                // being loaded.
                if (!i.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false) && key != null && key.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Keys here are download URIs from the KEY extra, not cache file names. SAVED fires autoplay
     * and always broadcasts DOWNLOADED, but it ends the counted download only if that URI is
     * pending. CANCELLED and ERROR only end pending downloads and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent i) {
            String action = i.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = i.getStringExtra("com.example.app.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = i.getStringExtra("com.example.app.extra.PATH");

                    boolean autoplay = i.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = i.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target was cancelled; nothing to start.
                            }
                        }
                    }

                    // Example: pending is {u1, u2} and activeDownloads is 2. SAVED for u1 leaves
                    // {u2} and a count of 1, so the notification stays. SAVED for u2 sets pending
                    // to null and the count to 0, which saves the cache if changed and removes the
                    // notification.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();

                            // The true argument also removes the notification, not only the
                            // foreground state.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = i.getStringExtra("com.example.app.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = i.getStringExtra("com.example.app.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * key is the cache file name that queueDownload stamped into the download. isForActiveCache is
     * true when that name matches the active cache, and events for other caches are still applied
     * when the active map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent i) {
            final String action = i.getAction();
            final String key = i.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");

            final boolean isForActiveCache = (key != null && key.equals(currentFileName));

            // DOWNLOADING and DOWNLOADED are tested in separate if statements, but the action can
            // equal only one string, so at most one branch runs.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = i.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isForActiveCache || cacheMap.isTracked(fromUri)) {
                        String toPath = i.getStringExtra("com.example.app.extra.TO_PATH");

                        cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);

                        // Adds to the pending set without raising activeDownloads.
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // Marks the item downloaded, fires autoplay, ends the pending download and broadcasts.
            // A download queued for another cache is then handed to the updater.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = i.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isForActiveCache || cacheMap.isTracked(fromUri)) {
                        String path = i.getStringExtra("com.example.app.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);

                        cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoplay = i.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = i.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target was cancelled; nothing to start.
                                }
                            }
                        }

                        // Computed before the removal below, which would otherwise make
                        // isDownloadPending false.
                        boolean matchesPending = (isForActiveCache || isDownloadPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        if (matchesPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for any download queued under another cache name, whether or not the
                    // active map tracks it. All three values must be non-empty. The updater's own
                    // SAVED, CANCELLED or ERROR broadcast then comes back to
                    // AudioCacheUpdaterReceiver.
                    if (!isForActiveCache) {
                        String toPath = i.getStringExtra("com.example.app.extra.TO_PATH");

                        if (key != null && key.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent intent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (i != null) {
                                // Every original extra is copied first, so AUTOPLAY and
                                // AUTOPLAY_INTENT travel along. The three puts below then set the
                                // cache name, the URI as KEY and the path.
                                intent.putExtras(i.getExtras());
                            }

                            intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", key);
                            intent.putExtra("com.example.app.extra.KEY", fromUri);
                            intent.putExtra("com.example.app.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only updates the notification; it does not change the map's status or
                // the count.
                String fromUri = i.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isForActiveCache || cacheMap.isTracked(fromUri)) {
                        long progress = i.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                        long total = i.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);

                        String toPath = i.getStringExtra("com.example.app.extra.TO_PATH");
                        String shortName = "";

                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');

                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }

                            // Keeps the last path segment. "/data/a/song.mp3" gives "song.mp3";
                            // "C:\\a\\b.mp3", which has no '/', gives "b.mp3"; "name" has no
                            // separator and stays "name".
                            shortName = pos >= 0 ? toPath.substring(pos + 1) : toPath;
                        }

                        // The builder is shared, so setContentText and setProgress change it for
                        // later builds as well.
                        Notification n = getNotificationBuilder().
                                setContentText(shortName).
                                setProgress((int) total, (int) progress, false).
                                build();

                        // Posting under the startForeground id replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = i.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isForActiveCache || cacheMap.isTracked(fromUri)) {
                        // CANCELLED is written to the map only when the active cache tracks the
                        // URI or owns the download.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    }

                    // A download queued for another cache ends here too, though the active one does
                    // not track it.
                    if (isForActiveCache || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = i.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // The status is set before the error broadcast, so listeners see ERROR first.
                    if (isForActiveCache || cacheMap.isTracked(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                        String msg = i.getStringExtra("com.example.app.extra.ERROR_MESSAGE");

                        // A message supplied by the downloader is rebroadcast in the FILE extra;
                        // without one, a generic error with an empty FILE goes out.
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.app.extra.FILE", msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }

                    // A download queued for another cache ends here too, though the active one does
                    // not track it.
                    if (isForActiveCache || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: "a.cache" is stored as "notfound_a.cache" = true. apply writes asynchronously, and
     * a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor prefEdit = pref.edit();

                if (prefEdit != null) {
                    final String prefKey = PREF_PREFIX_NOT_FOUND + fileName;

                    prefEdit.putBoolean(prefKey, true);

                    prefEdit.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name; the map itself is placed in the static registry under
     * that name before the saver starts. A second request while the same name is saving is
     * dropped, while a different name replaces savingFileName.
     */
    private void startSaving(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0 && cacheMap != null) {
            if (!key.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(key, cacheMap);

                intent.putExtra("com.example.app.extra.FILENAME", key);

                savingFileName = key;

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any put, or when nothing is registered under
     * the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return key == null || key.length() == 0 || cacheMaps == null ? null : cacheMaps.get(key);
    }

    /**
     * Saves the active map under currentFileName; when that name is empty, startSaving does
     * nothing.
     */
    private void saveCacheIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Strictly greater: a change and a save stamped in the same millisecond count as unchanged,
     * e.g. a change at 1000 and a save at 1000 give false.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created once, on the "audio_cache" channel that onCreate creates on Android O and later.
     * Values set by earlier calls stay on the builder, so queueDownload, which resets only the
     * text, keeps the progress from the last PROGRESS event.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Adding a URI that is already present leaves a single entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Saves the active map under the given name, which may differ from currentFileName.
     */
    final void saveCache(String key) {
        startSaving(key, cacheMap);
    }

    /**
     * The three setters below delegate to the active map and do nothing once onDestroy has nulled
     * it.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatusWithProgress(String key, int progress, CacheItem.CacheItemStatus progressStatus) {
        if (cacheMap != null) {
            cacheMap.setItemStatusWithProgress(key, progress, progressStatus);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    /**
     * status.name() is read, so the status passed in must be non-null.
     */
    private void broadcastStatus(String key, CacheItem.CacheItemStatus status) {
        Intent i = new Intent();
        i.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.STATUS", status.name());
        i.putExtra("com.example.app.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when queueDownload finds the file already on disk and starts no download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FROM_URI", fromUri);
        i.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FROM_URI", fromUri);
        i.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String key) {
        Intent i = new Intent();
        i.setAction("com.example.app.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FILENAME", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the URI as FROM_URI and the file path as TO_PATH. Both the downloader and updater
     * receivers send it.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FROM_URI", key);
        i.putExtra("com.example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * An unknown name gets a new empty map, registered at once and then loaded. A known name
     * reuses its map and rewires both callbacks to this service. With preserveMap, the chosen map
     * absorbs the current one first. currentFileName changes in both cases.
     */
    final void switchToCache(String newKey, boolean preserveMap) {
        AudioCacheMap keyMap = getCacheMap(newKey);

        if (keyMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);

            cacheMap.statusListener = internalStatusListener;

            putCacheMap(newKey, cacheMap);

            startLoading(newKey);
        } else {
            keyMap.deleteCallback = mapDeleteListener;

            keyMap.statusListener = internalStatusListener;

            if (preserveMap && cacheMap != null && keyMap != cacheMap) {
                keyMap.absorb(cacheMap);
            }

            cacheMap = keyMap;
        }

        currentFileName = newKey;
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started,
     * and false otherwise. The existing count comment explains the balance that each early exit
     * keeps.
     */
    public final boolean queueDownload(String fromUri, boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isDownloadPending(fromUri)) {
            //already downloading this one no need to request again.
            return true;
        }

        Notification notification = getNotificationBuilder().
                setContentText("").
                build();

        // The foreground notification is shown and counted before the cached and network checks
        // below; where they end without a download, the count comes down again.
        showForegroundNotification(notification);

        // A null map or a null or empty URI skips straight to the false path.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // overwrite skips the cache check. A cached entry whose file no longer exists falls
            // through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                final String toPath = cacheMap.getFilePath(fromUri);

                if ((new File(toPath)).exists()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);

                    broadcastAlreadyInCache(fromUri, toPath);

                    // Nothing is downloaded, so the count raised above comes down again.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCacheIfChanged();

                        stopForeground(true);
                    }

                    return true;
                }
            }

            // Without a network, the item status is left as it was and the method returns false.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                (new File(cacheMap.getDirectory())).mkdirs();

                // The generated path is stored in the map, and TO_PATH is then read back from the
                // map so that the intent and the map agree.
                String toPath = cacheMap.generatePath(fromUri);

                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // Lets the downloader receiver tell downloads for the active cache from those
                // queued under an earlier cache name.
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.app.extra.OVERWRITE", false);

                ArrayList<String> unacceptableList = new ArrayList<>();

                unacceptableList.add("text/html");

                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);

                startService(intent);

                // The count raised earlier stays raised until the downloader or updater reports an
                // outcome for this URI.
                addPendingDownload(fromUri);

                return true;
            }
        }

        // No download was started: the count raised above comes down again.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveCacheIfChanged();

            stopForeground(true);
        }

        return false;
    }

    /**
     * Returns "" when there is no active map.
     */
    public final String getCacheDirectory() {
        return cacheMap != null
                ? cacheMap.getDirectory()
                : "";
    }

    /**
     * A repeat request for the name already loading is ignored. The loader is started as a plain
     * service, unlike the saver.
     */
    final void startLoading(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.example.app.extra.FILENAME", key);

                loadingFileName = key;

                AudioCacheService.this.startService(intent);

                if (key.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Sent by the map's delete callback and by deleteCachedFile after a successful delete.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.example.app.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FROM_URI", fromUri);
        i.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Generic error with an empty FILE extra, used when no URI or message is known.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.example.app.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the message in ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String msg) {
        Intent i = new Intent();
        i.setAction("com.example.app.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.ERROR_MESSAGE", msg);
        i.putExtra("com.example.app.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    final boolean isDownloadPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain download request: no overwrite and no autoplay.
     */
    public final boolean requestDownload(String key) {
        return queueDownload(key, false, false, null);
    }

    /**
     * Returns true once a cached entry is found, even when the path is empty or the delete later
     * fails; the outcome arrives asynchronously as a DELETED or error broadcast. A file already
     * missing only resets the item, with no broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getFilePath(key);

                    if (path != null && path.length() > 0) {
                        File file = new File(path);

                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setDownloaded(key, false);

                                        cacheMap.setItemStatus(key, CacheItem.CacheItemStatus.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setItemStatus(key, CacheItem.CacheItemStatus.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The query methods below fall back to an empty item, false or "" when there is no active map.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        return cacheMap != null
                ? cacheMap.getItem(key)
                : CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key) {
        return cacheMap != null
                ? cacheMap.isTracked(key)
                : false;
    }

    @Override
    public final boolean isCached(String key) {
        return cacheMap != null
                ? cacheMap.isCached(key)
                : false;
    }

    @Override
    public final String getFilePath(String key) {
        return cacheMap != null
                ? cacheMap.getFilePath(key)
                : "";
    }

    @Override
    public final String getRelativePath(String key) {
        return cacheMap != null
                ? cacheMap.getRelativePath(key)
                : "";
    }

    /**
     * Sent for plain loads and for merges, with the loaded file name.
     */
    final void broadcastLoaded(String key) {
        Intent i = new Intent();
        i.setAction("com.example.app.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FILENAME", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent for cancelled loads and cancelled saves alike, with the file name.
     */
    final void broadcastCancelled(String key) {
        Intent i = new Intent();
        i.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FILENAME", key);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder wrapping this service.
        return(new ServiceBinder<>(this));
    }

    /**
     * Sets up the notification channel, attaches the status listener to the map and registers the
     * four receivers. Each receiver is registered only if its field is still null, which prevents
     * double registration.
     */
    @Override
    public void onCreate ()  {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            //For low priority notifications:
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY sentinel, so the listener below is never
        // attached to the sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }

        cacheMap.statusListener = internalStatusListener;

        if (AudioCacheService.this.downloaderReceiver == null) {
            final IntentFilter downloaderFilters = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilters.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilters.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            downloaderFilters.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            downloaderFilters.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            downloaderFilters.addCategory(Intent.CATEGORY_DEFAULT);

            AudioCacheService.this.downloaderReceiver = new FileDownloaderReceiver();
            
            if (AudioCacheService.this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(AudioCacheService.this.downloaderReceiver, downloaderFilters);
            }
        }

        if (AudioCacheService.this.saverReceiver == null) {
            final IntentFilter saverFilters = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");

            saverFilters.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilters.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            saverFilters.addCategory(Intent.CATEGORY_DEFAULT);

            AudioCacheService.this.saverReceiver = new AudioCacheSaverReceiver();
            
            if (AudioCacheService.this.saverReceiver != null) {
                broadcastManager.registerReceiver(AudioCacheService.this.saverReceiver, saverFilters);

                // Resets the saving name at registration, so no earlier save blocks the first
                // startSaving.
                savingFileName = "";
            }
        }

        if (AudioCacheService.this.loaderReceiver == null) {
            final IntentFilter loaderFilters = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");

            loaderFilters.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilters.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilters.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);

            AudioCacheService.this.loaderReceiver = new AudioCacheLoaderReceiver();
            
            if (AudioCacheService.this.loaderReceiver != null) {
                broadcastManager.registerReceiver(AudioCacheService.this.loaderReceiver, loaderFilters);

                loadingFileName = "";
            }
        }

        if (AudioCacheService.this.updaterReceiver == null) {
            final IntentFilter updaterFilters = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");

            updaterFilters.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilters.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);

            AudioCacheService.this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (AudioCacheService.this.updaterReceiver != null) {
                broadcastManager.registerReceiver(AudioCacheService.this.updaterReceiver, updaterFilters);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches them during teardown. The save
        // started below is therefore never confirmed back to this instance.
        if (AudioCacheService.this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(AudioCacheService.this.downloaderReceiver);

            AudioCacheService.this.downloaderReceiver = null;
        }

        if (AudioCacheService.this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(AudioCacheService.this.saverReceiver);

            AudioCacheService.this.saverReceiver = null;

            savingFileName = "";
        }

        if (AudioCacheService.this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(AudioCacheService.this.loaderReceiver);

            AudioCacheService.this.loaderReceiver = null;

            loadingFileName = "";
        }

        if (AudioCacheService.this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(AudioCacheService.this.updaterReceiver);

            AudioCacheService.this.updaterReceiver = null;
        }

        // Runs while cacheMap and currentFileName are still set; after the map is nulled, every
        // delegate returns its empty default.
        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; an unknown action falls through with no effect.
        final String actionvalue = intent.getAction();

        if (actionvalue.equals("com.example.app.AudioCache.action.START")) {
            // No-op
        } else if (actionvalue.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.example.app.extra.FILENAME");

            // An empty FILENAME extra falls back to the active cache name when there is one.
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;

                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);

            // Example: with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 700, nothing
            // is saved. Without the flag, the save always goes ahead.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(key);
            }
        } else if (actionvalue.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.example.app.extra.FILENAME");

            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }

            // The same fallback to currentFileName applies; with both names empty, startLoading
            // does nothing.
            startLoading(key);
        } else if (actionvalue.equals("com.example.app.AudioCache.action.SET_ITEM")) {
        } else if (actionvalue.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (actionvalue.equals("com.example.app.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

}
