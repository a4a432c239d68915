/*
 * Persists a registered cache map on the IntentService worker thread and reports the outcome by
 * local broadcast. Its static startForeground helper is shared with AudioCacheUpdater, so both
 * services post a foreground notification as soon as they are created.
 */
package com.lordezo.almoulik;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file of the app's
 * files folder, in the foreground, and answers SAVED, CANCELLED when no map is registered under
 * the name any more, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground with a small
     * notification on AudioCacheService's "audio_cache" channel.
     */
    static void startForeground(Service service, int id) {
        // Has to run soon after such a start, because the system stops a service started with
        // startForegroundService that does not call startForeground in time.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 1 here and id 2 in AudioCacheUpdater keep the two services' notifications apart.
        startForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
        // Only a map that is still registered is saved; the file itself is never read here.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (cache == null)
            result = "CANCELLED";
        else {
            try {
                cache.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.lordezo.almoulik.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, unlike the loader, which also returns MERGE_AND_DELETE.
        answer.putExtra("com.lordezo.almoulik.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
