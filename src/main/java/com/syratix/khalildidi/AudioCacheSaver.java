/*
 * Writes one registered cache map to disk for each intent. onCreate puts the service in the
 * foreground with the shared sync notification, and onHandleIntent looks up the map by file name,
 * writes it and broadcasts the result. ERROR covers both a name with no registered map and a
 * failed write.
 */
package com.syratix.khalildidi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCache under a file name to that file in the
 * app's files, and replies SAVED or ERROR with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so the two services' foreground notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 137201;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The small notification a cache file service shows while it runs in the foreground. */
    static Notification buildNotification(Context context) {
        // The channel is the one AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.app_name))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service creation, before any intent is handled, so every queued write runs
        // in the foreground.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
        // ERROR is the default and is replaced only after save returns normally.
        String action = "com.syratix.khalildidi.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache != null) {
            try {
                cache.save(this, fileName);
                action = "com.syratix.khalildidi.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException ignore) {
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.syratix.khalildidi.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
