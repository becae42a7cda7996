/*
 * Saves a registered cache map to the app's private files on a worker thread and reports the
 * result by local broadcast. Each start request first puts the service in the foreground with the
 * shared notification. IntentService then queues the intent and stops the service once its queue
 * is empty, which also ends the foreground state. The map is looked up when the intent is handled,
 * not when it was sent, so the save captures the map as it stands at that moment.
 */
package com.renvetro.ahmad;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered map {@link AudioCacheService#getCacheMap}(FILENAME) to the file FILENAME
 * in the app's files folder; answers SAVED or ERROR with FILENAME. It is started as a foreground
 * service and stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Id of this service's foreground notification; AudioCacheUpdater uses 2.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show in the foreground, on the channel that
     * AudioCacheService creates.
     */
    static Notification newForegroundNotification(Context context) {
        // The channel id must match the channel that AudioCacheService creates. setOngoing keeps
        // the user from swiping the notification away while the service works.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so the service is in the foreground on every start, before its
        // intent is queued.
        startForeground(NOTIFICATION_ID, newForegroundNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when no map is registered under the name or when writing fails; the
        // broadcast does not say which of the two happened.
        String result = "ERROR";

        if (map != null) {
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // write holds the map's lock while it writes, so other threads changing the map
                // wait until the file is done.
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }

        Intent i = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
