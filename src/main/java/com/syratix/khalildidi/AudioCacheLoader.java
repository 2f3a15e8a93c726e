/*
 * Handles one intent at a time on IntentService's worker thread, so loads never overlap and each
 * file's reply is sent before the next file is read. No map is registered unless both the read and
 * the JSON parse succeed; the reply's action alone tells the outcome.
 */
package com.syratix.khalildidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files for AudioCacheService. The map read is registered with
 * AudioCacheService.putCache under the file name before LOADED goes out; FILE_NOT_FOUND and ERROR
 * report the rest. Each reply carries the file name and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
        String action;
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
            action = "com.syratix.khalildidi.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.syratix.khalildidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "com.syratix.khalildidi.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        // CATEGORY_DEFAULT is added so receivers whose filters list the default category still
        // match the reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.syratix.khalildidi.extra.FILENAME", fileName);
        reply.putExtra("com.syratix.khalildidi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.syratix.khalildidi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
