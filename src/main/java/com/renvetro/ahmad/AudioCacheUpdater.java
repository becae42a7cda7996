/*
 * Marks one key as downloaded in a given cache and saves that cache's file, on a worker thread. It
 * prefers the map registered under the file name, so a registered map is changed in place and its
 * status listener is told. Otherwise it reads the file, or starts an empty map of the default size
 * when there is no file. The result goes out as a local broadcast that always carries KEY.
 */
package com.renvetro.ahmad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache that is not the active one: marks KEY downloaded at
 * PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else its file) and writes that
 * file. Answers SAVED with KEY, PATH and the autoplay extras it was given, or ERROR with KEY. It
 * is started as a foreground service and stays in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id 1.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground pattern as AudioCacheSaver: the service enters the foreground on each
        // start, and that ends when IntentService stops itself.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.newForegroundNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String path = intent.getStringExtra("com.example.app.extra.PATH");
        Intent i;

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

            if (map == null) {
                File file = getFileStreamPath(fileName);

                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        // A file that is not a cache map throws IOException here, so the broadcast
                        // is ERROR and nothing is written.
                        map = AudioCacheMap.read(in);
                    }
                } else {
                    // A missing file is not an error: the key becomes the first item of a new map.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }

            // The three setters take the lock separately, so another thread reading a registered
            // map can see the path before the status.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

            // The file is written even when the map is registered, so it matches memory without
            // waiting for AudioCacheSaver.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                map.write(out);
            }

            i = new Intent("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            i.putExtra("com.example.app.extra.PATH", path);
            i.putExtra("com.example.app.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));

            // AUTOPLAY_INTENT is passed through unchanged, and only when it is present.
            Parcelable autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

            if (autoplayIntent != null) {
                i.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            i = new Intent("com.example.app.AudioCacheUpdater.broadcast.ERROR");
        }

        // KEY is added to both outcomes; an ERROR broadcast carries no PATH and no autoplay
        // extras.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
