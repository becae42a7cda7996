/*
 * Loads a saved cache map on a worker thread and reports the outcome as a local broadcast whose
 * action ends in the result word. IntentService hands it one intent at a time, so loads of several
 * files run in order. The caller learns that a map was registered only through the LOADED
 * broadcast.
 */
package com.renvetro.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map with
 * {@link AudioCacheService#putCacheMap}. Answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // place where AudioCacheSaver writes with openFileOutput.
        File file = getFileStreamPath(fileName);
        String result;

        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = new FileInputStream(file)) {
                // A read failure, including content that is not a cache map, registers nothing and
                // reports ERROR.
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(in));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent i = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is not used here. It is only echoed back, defaulting to false, so the
        // receiver can decide what to do with the loaded map.
        i.putExtra("com.example.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
