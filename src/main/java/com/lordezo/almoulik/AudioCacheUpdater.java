/*
 * Records one finished download in the persisted cache map on the IntentService worker thread. It
 * finds the map, stores the file name and the downloaded flag and state for the key, writes the
 * map back and broadcasts the outcome. It runs as a foreground service from onCreate.
 */
package com.lordezo.almoulik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (its
 * registered map, else the file, else a new map) and saves it to that file, in the foreground.
 * Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions, or a null action, are ignored and nothing is broadcast.
        if (!"com.lordezo.almoulik.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.lordezo.almoulik.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lordezo.almoulik.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // Falls back to the saved file, and then to an empty map of the default size when no
            // file exists; any other read error ends in ERROR.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the file's name is stored. getItemFile rebuilds the full path from the cache
            // directory, so PATH has to lie in that directory for the path to resolve.
            cache.setItemFile(key, new File(intent.getStringExtra("com.lordezo.almoulik.extra.PATH")).getName());
            cache.setItem(key, true);
            // The flag and the state are set separately, so the listener of a registered map can
            // be told twice.
            cache.setItem(key, CacheItem.ItemState.DOWNLOADED);
            // A map read from the file, or a new one, is saved here but not registered.
            cache.save(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.lordezo.almoulik.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so receivers get KEY, PATH and the
        // filename back.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
