/*
 * Loads a saved cache map on the IntentService worker thread, makes it reachable through
 * AudioCacheService, then reports the outcome as a local broadcast whose action ends in the result
 * word. The caller's FILENAME and MERGE_AND_DELETE flag go back with it, so the receiver knows
 * which file was meant and what to do next.
 */
package com.lordezo.almoulik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of FILENAME from the app's files folder, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR, passing
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
        // Stays LOADED only when both load and registerCache return normally.
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.lordezo.almoulik.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.lordezo.almoulik.extra.FILENAME", filename);
        answer.putExtra("com.lordezo.almoulik.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lordezo.almoulik.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
