/*
 * Updates a cache file for an episode downloaded while another cache file is current. For each
 * SET_DOWNLOADED intent it finds the map registered under that file name, loads it from disk or
 * starts an empty one, registers it, writes the three download fields and saves the file. Every
 * reply is a local broadcast carrying KEY.
 */
package com.syratix.khalildidi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than AudioCacheService's current one: SET_DOWNLOADED
 * marks KEY as downloaded and kept at PATH in the file named by AUDIO_CACHE_FILENAME (in its
 * registered map, else in the map read from the file) and saves that file. The SAVED reply echoes
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT; ERROR carries KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 137202;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action gets no reply at all, not even ERROR.
        if (!"com.syratix.khalildidi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syratix.khalildidi.extra.KEY");
        String path = intent.getStringExtra("com.syratix.khalildidi.extra.PATH");
        Intent reply;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // Registering the map makes later updates and AudioCacheSaver use this same object
                // instead of reading the file again.
                AudioCacheService.putCache(fileName, cache);
            }
            // setFilePath also sets localName. Each call may evict the least recently used record,
            // and setState comes last, so the status listener hears DOWNLOADED only after path and
            // keep are in place.
            cache.setFilePath(key, path);
            cache.setKeep(key, true);
            cache.setState(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, fileName);
            reply = new Intent("com.syratix.khalildidi.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.syratix.khalildidi.extra.PATH", path);
            reply.putExtra("com.syratix.khalildidi.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.syratix.khalildidi.extra.AUTOPLAY", false));
            // The PendingIntent is passed through unchanged, and is null when the request carried
            // none.
            PendingIntent autoplay = intent.getParcelableExtra("com.syratix.khalildidi.extra.AUTOPLAY_INTENT");
            reply.putExtra("com.syratix.khalildidi.extra.AUTOPLAY_INTENT", autoplay);
        } catch (IOException | JSONException e) {
            reply = new Intent("com.syratix.khalildidi.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.syratix.khalildidi.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
