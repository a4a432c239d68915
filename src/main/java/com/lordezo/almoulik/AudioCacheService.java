/*
 * Android service that keeps an in-memory map of audio items keyed by URL (the current cache),
 * starts helper services to download item files and to load, save and update cache files, and
 * turns their local broadcasts into its own AudioCache broadcasts. Commands arrive as intents in
 * onStartCommand or as AudioCacheApi calls through the binder. download starts the FileDownloader
 * and raises a foreground notification, and four receivers registered in onCreate react to the
 * downloader, saver, loader and updater results. A count of active downloads and a set of pending
 * URLs go up when a download starts and down when its result arrives; at zero the service saves
 * changes and leaves the foreground. Unsaved changes are detected by comparing timestamps, and a
 * static registry maps cache file names to AudioCacheMap instances.
 */
package com.lordezo.almoulik;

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

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so only
     * senders and receivers inside the app process take part.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is running, or empty when none is. While it is set,
     * saveCache refuses another save of the same name. The saver receiver clears it on a matching
     * result, and onDestroy clears it too.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is running, or empty. loadCache skips a request for this
     * same name, and the loader receiver accepts CANCELLED, FILE_NOT_FOUND and ERROR results only
     * for it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads still waiting for a result. startForegroundNotification raises
     * it, the receivers lower it, and it is clamped at zero. Reaching zero saves pending changes
     * and removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * URLs of downloads counted in activeDownloads. The set is created lazily and set back to null
     * when its last entry is removed, so null means no pending download. Being a set, adding a URL
     * twice keeps one entry.
     */
    private Set<String> pendingUrls;

    /**
     * Name of the cache file that currentCache belongs to, set by setCurrentFile. Download intents
     * carry it, so their results can be matched to the file that was current when they started. It
     * also serves as the default target of SAVE_CACHE and LOAD_CACHE.
     */
    String currentFilename = "";
    /**
     * When non-empty, the saver receiver loads this file as soon as the running save ends, whether
     * it succeeded, was cancelled or failed, and then clears it. loadCache and a successful normal
     * load also clear it when they handle this same name.
     */
    private String queuedFilename = "";

    /**
     * Optional second receiver of item status changes. When it is null, the status change is only
     * broadcast.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Static, so it outlives a single service instance. It is created on the first registerCache
     * call as a ConcurrentHashMap. Until then it is null, and getCache treats that as no entry.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * lastChangeTime is stamped on each item status change and after each load. lastSaveTime takes
     * savingStartTime when a save is confirmed. Example: a change at 1000, a save started at 1200,
     * another change at 1300, then SAVED at 1500. lastSaveTime becomes 1200, and since 1300 > 1200
     * the cache still counts as changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped in saveCache just before the saver starts. It is copied into lastSaveTime only on a
     * SAVED result.
     */
    private long savingStartTime;

    /**
     * Size argument passed to every AudioCacheMap this service creates, so the field initializer,
     * onCreate and setCurrentFile all build maps of the same size.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Broadcasts the outcome of removing an item from the cache.
     */
    private AudioCacheMap.RemovalListener cacheListener = new AudioCacheMap.RemovalListener() {
        // Attached to each map the service makes current, so a removal from any of them is
        // reported the same way.
        @Override
        public void onRemoved(String url, final String file, boolean deleted) {
            // deleted tells whether the item's file was removed. On failure, the error broadcast
            // carries the URL under FILE and a message naming the file.
            if (deleted)
                broadcastDeleted(url, file);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, file));
        }
    };

    /**
     * Built while the service object is constructed, when statusListener, declared below, is still
     * null. That is why onCreate and setCurrentFile attach the status listener afterwards.
     * onDestroy sets this field to null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);

    /**
     * Every status change from the current map passes through here. Stamping lastChangeTime is
     * what makes isChanged report the cache as unsaved, so the next saveChanges writes it.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String audioKey, CacheItem.ItemState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(audioKey, status);
            if (externalListener != null)
                externalListener.onStatusChanged(audioKey, status);
        }
    };

    /**
     * The count is raised before startForeground, and every call must later be matched by exactly
     * one decrement in a receiver. The same notification id is used for progress updates, so those
     * replace this notification's content.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry, so callers use null to
     * unregister. The map is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || !(filename.length() > 0))
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null)
            return;
        if (cache != null)
            cacheRegistry.put(filename, cache);
        else
            cacheRegistry.remove(filename);
    }

    /**
     * Whether the cache file was marked as not found by {@link #markNotFound}.
     */
    static boolean isNotFound(Context context, final String filename) {
        // filename must not be null, since length() is called on it directly. An empty name
        // returns false without reading the preferences. The flag lives under "notfound_" plus the
        // name in the private "AudioCacheService" preferences.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * A null or empty name or a null cache does nothing. A request for the file already being
     * saved is dropped rather than queued. Because lastSaveTime does not move in that case,
     * isChanged stays true and a later saveChanges tries again.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename == null || !(filename.length() > 0) || cache == null)
            return;
        if (filename.equals(savingFilename))
            return;
        Intent cacheIntent = new Intent(this, AudioCacheSaver.class);

        // The saver receives only the file name in its intent, so the map is put in the static
        // registry under that name first.
        registerCache(filename, cache);
        cacheIntent.putExtra("com.lordezo.almoulik.extra.FILENAME", filename);

        savingFilename = filename;
        // Stamped before the saver starts, so changes made while the save runs are newer than the
        // value later copied into lastSaveTime.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, cacheIntent);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(filename);
        return null;
    }

    /**
     * Marks the cache file as not found in the preferences.
     */
    private static void markNotFound(Context context, final String filename) {
        // Null or empty names are ignored. apply updates the in-memory preferences at once and
        // writes them to disk in the background, so isNotFound sees the flag immediately.
        if (filename == null || !(filename.length() > 0))
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }

        }
    }

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder built around this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Prepares everything the other methods rely on: the broadcast manager, the notification
        // channel, a valid current map with its status listener, and the four result receivers.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification must belong to a channel. The "audio_cache" id here
        // matches the one used by getNotificationBuilder. The channel is low importance, hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // INVALID_MAP is treated like null, and a fresh map of the default size replaces it.
        if (currentCache == null || currentCache == AudioCacheMap.INVALID_MAP)
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        // Attached here because statusListener was still null when the currentCache field was
        // initialised.
        currentCache.statusListener = statusListener;
        // Each receiver is created and registered only once per service instance. Each of the four
        // filters adds CATEGORY_DEFAULT, matching the category that the service's own outgoing
        // broadcasts also add.
        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.lordezo.almoulik.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.lordezo.almoulik.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.lordezo.almoulik.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.lordezo.almoulik.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.lordezo.almoulik.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lordezo.almoulik.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lordezo.almoulik.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lordezo.almoulik.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts as empty instead of null, so it has the same meaning as after a finished
                // save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lordezo.almoulik.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lordezo.almoulik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lordezo.almoulik.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lordezo.almoulik.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lordezo.almoulik.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lordezo.almoulik.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lordezo.almoulik.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can touch the state while the service is
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save started here runs in the saver service. Its result is no longer received,
        // because the saver receiver was already unregistered above. saveCache registered the map
        // by name, so it stays reachable through getCache after currentCache is dropped below.
        saveChanges();    // save to disk before exiting, too!
        // Detaching both listeners keeps a map that is still held in the registry from calling
        // back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.removalListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START only brings the service up, and SET_ITEM is
        // accepted but does nothing here.
        final String action = intent.getAction();

        if (action.equals("com.lordezo.almoulik.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.lordezo.almoulik.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file. If both are empty, save
            // and loadCache receive an empty or null name and do nothing.
            String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only when an item changed after the last
            // confirmed save started. Without it, the save runs unconditionally.
            if (intent.getBooleanExtra("com.lordezo.almoulik.extra.ONLY_IF_CHANGED", false)) {
                if (isChanged())
                    save(filename);
            } else
                save(filename);
        } else if (action.equals("com.lordezo.almoulik.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.lordezo.almoulik.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.lordezo.almoulik.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE forces a new download even when the item is stored. The AUTOPLAY extras
            // are passed on to the downloader and come back with its result.
            final String fileUrl = intent.getStringExtra("com.lordezo.almoulik.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.lordezo.almoulik.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.lordezo.almoulik.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.almoulik.extra.AUTOPLAY_INTENT");
            download(fileUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lordezo.almoulik.AudioCache.action.DELETE")) {
            final String fileUrl = intent.getStringExtra("com.lordezo.almoulik.extra.FROM_URI");
            deleteItem(fileUrl);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Handles FileDownloader results. Each event first needs a non-empty URL. It is applied to
     * currentCache only when the download was started for the current file or the URL is already
     * tracked there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The cache file the download was started for; forCurrentFile is true only if it is
            // still the current file.
            final String filename = intent.getStringExtra("com.lordezo.almoulik.extra.AUDIO_CACHE_FILENAME");
            final boolean forCurrentFile = (filename != null && filename.equals(currentFilename));

            if ("com.lordezo.almoulik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.lordezo.almoulik.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    // A URL from another cache file that this map does not track is left alone.
                    if (!forCurrentFile && !currentCache.contains(fileUrl))
                        return; // not an item of the current cache

                    final String path = intent.getStringExtra("com.lordezo.almoulik.extra.TO_PATH"); // file path where audio is being saved
                    currentCache.setItem(fileUrl, CacheItem.ItemState.DOWNLOADING);
                    // Marking the URL pending means its later result lowers activeDownloads
                    // through isPendingDownload. A download started here is already in the set, so
                    // adding it again changes nothing.
                    addPendingUrl(fileUrl);
                    broadcastDownloading(fileUrl, path);
                }
            }
            if ("com.lordezo.almoulik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.lordezo.almoulik.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (forCurrentFile || currentCache.contains(fileUrl)) {
                        final String path = intent.getStringExtra("com.lordezo.almoulik.extra.TO_PATH"); // file path where audio is saved
                        // The boolean overload sets the saved flag, as setItemSaved does, and is
                        // applied before the state moves to DOWNLOADED.
                        currentCache.setItem(fileUrl, true);
                        currentCache.setItem(fileUrl, CacheItem.ItemState.DOWNLOADED);

                        // A download for another named cache file autoplays and is broadcast once,
                        // from the updater's result below.
                        final boolean updaterReports = !forCurrentFile && filename != null && !filename.isEmpty();
                        // A cancelled PendingIntent throws CanceledException. It is swallowed, so
                        // autoplay is simply skipped.
                        if (!updaterReports && intent.getBooleanExtra("com.lordezo.almoulik.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.almoulik.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Example: a download started here for file A, result arriving while A is
                        // still current. forCurrentFile is true, so the count goes from 1 to 0,
                        // changes are saved and the foreground ends. If the current file has
                        // changed since, the count is still lowered as long as the URL is pending.
                        boolean decrement = forCurrentFile;
                        if (isPendingDownload(fileUrl))
                            decrement = true;

                        // Removed before the count check, so a second DOWNLOADED for the same URL
                        // from another file finds it no longer pending.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUrl);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        if (!updaterReports)
                            broadcastDownloaded(fileUrl, path);
                        if (decrement) {
                            --activeDownloads;
                            // Clamped at zero, so an extra result cannot drive the count negative
                            // and keep the service from leaving the foreground later.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveChanges(); // save current cache before stopping!
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is recorded in that file through
                    // AudioCacheUpdater, whether or not the URL is also tracked by the current
                    // map.
                    if (!forCurrentFile) {
                        final String path = intent.getStringExtra("com.lordezo.almoulik.extra.TO_PATH"); // file path where audio is saved
                        // The name, URL and path must all be non-empty. Otherwise the update is
                        // dropped without any broadcast from here.
                        if (filename != null && !filename.isEmpty() && fileUrl != null && !fileUrl.isEmpty() && path != null && !path.isEmpty()) {
                            // let the updater record the download in the cache file it belongs to
                            Intent cacheIntent = new Intent("com.lordezo.almoulik.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied first, including AUTOPLAY and
                            // AUTOPLAY_INTENT, so the updater's result can autoplay. The three
                            // explicit extras that follow overwrite any copied values under the
                            // same keys.
                            if (intent != null)
                                cacheIntent.putExtras(intent.getExtras());
                            cacheIntent.putExtra("com.lordezo.almoulik.extra.AUDIO_CACHE_FILENAME", filename);
                            cacheIntent.putExtra("com.lordezo.almoulik.extra.KEY", fileUrl);
                            cacheIntent.putExtra("com.lordezo.almoulik.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification. It changes neither the item state nor the
            // counters.
            if ("com.lordezo.almoulik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.lordezo.almoulik.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (!forCurrentFile && !currentCache.contains(fileUrl))
                        return; // not an item of the current cache

                    final long progress = intent.getLongExtra("com.lordezo.almoulik.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.lordezo.almoulik.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.lordezo.almoulik.extra.TO_PATH"); // file path where audio is saved

                    // The notification shows only the last path segment. It is cut at the last
                    // '/', or at the last '\' only when there is no '/'. For example,
                    // "a/b/song.mp3" and "c:\x\song.mp3" both give "song.mp3", and a null path
                    // gives "".
                    String filenameOnly = "";
                    if (path != null) {
                        final int lastSlash = path.lastIndexOf('/');
                        if (lastSlash >= 0) {
                            filenameOnly = path.substring(lastSlash + 1);
                        } else {
                            final int lastBackSlash = path.lastIndexOf('\\');
                            if (lastBackSlash >= 0) {
                                filenameOnly = path.substring(lastBackSlash + 1);
                            } else
                                filenameOnly = path;
                        }
                    }

                    // The shared builder is mutated, so this text and progress stay on it until
                    // download resets the text. setProgress takes ints, so the long byte counts
                    // are exact only up to Integer.MAX_VALUE. A missing TOTAL_BYTES gives a
                    // maximum of 0.
                    Notification downloadProgressNotification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Same id as the foreground notification, so this replaces its content instead
                    // of adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, downloadProgressNotification);
                }
            }
            // CANCELLED and ERROR always update the item state. They lower the count only for the
            // current file or a pending URL, since only those were counted.
            if ("com.lordezo.almoulik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.lordezo.almoulik.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (!forCurrentFile && !currentCache.contains(fileUrl))
                        return; // not an item of the current cache

                    currentCache.setItem(fileUrl, CacheItem.ItemState.CANCELLED);
                    if (forCurrentFile || isPendingDownload(fileUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUrl);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveChanges(); // save current cache before stopping!
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.lordezo.almoulik.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.lordezo.almoulik.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (!forCurrentFile && !currentCache.contains(fileUrl))
                        return; // not an item of the current cache

                    currentCache.setItem(fileUrl, CacheItem.ItemState.ERROR);
                    // A message from the downloader is forwarded in the FILE extra of the error
                    // broadcast. Without one, broadcastError sends an empty FILE.
                    final String errorMessage = intent.getStringExtra("com.lordezo.almoulik.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lordezo.almoulik.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lordezo.almoulik.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if (forCurrentFile || isPendingDownload(fileUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUrl);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveChanges(); // save current cache before stopping!
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result whose filename differs from savingFilename is
     * stale or foreign and is ignored. Every accepted result frees the save slot and then starts
     * any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lordezo.almoulik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                // The time the save started, so a change made while it ran still counts.
                lastSaveTime = savingStartTime;
                broadcastSaved(filename);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }
            // A cancelled save leaves lastSaveTime where it was, so the changes still count as
            // unsaved.
            if ("com.lordezo.almoulik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                broadcastCancelled(filename);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }
            // A failed save is reported only as a generic error with an empty FILE, and
            // lastSaveTime does not move.
            if ("com.lordezo.almoulik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                broadcastError();
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, the loaded map is folded into the
     * current one and its file removed. Otherwise the load is applied only for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lordezo.almoulik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                    return;

                // Nothing happens unless the name differs from currentFilename and a map is
                // registered under it. In that case found stays false and no LOADED broadcast is
                // sent.
                if (intent.getBooleanExtra("com.lordezo.almoulik.extra.MERGE_AND_DELETE", false)) {
                    boolean found = false;
                    if ((filename.length() > 0) && !filename.equals(currentFilename)) {
                        AudioCacheMap cache = getCache(filename);
                        if (cache != null) {
                            // The listeners are moved onto the loaded map before it becomes
                            // current, so removals and status changes keep reaching this service.
                            cache.removalListener = cacheListener;
                            cache.statusListener = statusListener;
                            // The previous current map is passed to processItems on the loaded
                            // map, which then becomes current. It is registered under
                            // currentFilename, replacing the old map's entry there.
                            if (cache != currentCache && currentCache != null)
                                cache.processItems(currentCache);
                            currentCache = cache;
                            registerCache(currentFilename, currentCache);  // just making sure entry in registry is current instance
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The deletion result is ignored by the empty callback.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // the merged cache file is no longer needed
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                }).execute(path);
                            }
                            // Flags the merged file as not found and removes its registry entry,
                            // so getCache no longer returns this map under the merged name.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheRegistry != null)
                                cacheRegistry.remove(filename);
                            found = true;
                        }
                    }
                    if (found) {
                        // The merge changed the current map, so stamping the time makes the next
                        // saveChanges write it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A normal load is applied only if its file is still the current one; the
                    // result of a load for another file only ends that load.
                    if (filename.equals(currentFilename)) {
                        // replace is true, so a registered map for this name receives the previous
                        // current map through processItems before taking over.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename))
                        loadingFilename = "";
                }
            }
            // Only the running load can be cancelled. Other CANCELLED results are ignored.
            if ("com.lordezo.almoulik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename))
                    return;
                broadcastCancelled(filename);
                loadingFilename = "";
            }
            if ("com.lordezo.almoulik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
                // A merge source that is missing is just flagged. A normal load of the running
                // file ends with a generic error broadcast.
                if (intent.getBooleanExtra("com.lordezo.almoulik.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFilename))
                        return;
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.lordezo.almoulik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lordezo.almoulik.extra.FILENAME");
                // Errors from merge loads are ignored completely, and loadingFilename is not
                // touched by them.
                if (!intent.getBooleanExtra("com.lordezo.almoulik.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || !filename.equals(loadingFilename))
                        return;
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private void saveChanges() {
        // Writes the current map under currentFilename only when isChanged holds. An empty
        // currentFilename makes saveCache return without saving.
        if (isChanged()) {
            save(currentFilename);
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads made for a non-current cache file. SAVED
     * plays the autoplay intent and broadcasts DOWNLOADED. All three results lower the count only
     * for a URL still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lordezo.almoulik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fileKey = intent.getStringExtra("com.lordezo.almoulik.extra.KEY");
                if (fileKey == null || fileKey.length() == 0)
                    return;
                final String path = intent.getStringExtra("com.lordezo.almoulik.extra.PATH");

                // The autoplay extras arrive because the downloader's extras were copied into the
                // updater intent.
                if (intent.getBooleanExtra("com.lordezo.almoulik.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.almoulik.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (isPendingDownload(fileKey)) {
                    boolean decrement = false;
                    if (isPendingDownload(fileKey)) {
                        decrement = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileKey);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                    }
                    // DOWNLOADED is broadcast on both branches. The pending check decides only
                    // whether the count is lowered.
                    broadcastDownloaded(fileKey, path);
                    if (decrement) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveChanges(); // save current cache before stopping!
                            stopForeground(true);
                        }
                    }
                } else
                    broadcastDownloaded(fileKey, path);
            }
            if ("com.lordezo.almoulik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fileKey = intent.getStringExtra("com.lordezo.almoulik.extra.KEY");
                if (fileKey == null || fileKey.length() == 0)
                    return;
                // A cancelled update sends no broadcast. It only releases a pending download's
                // count.
                if (isPendingDownload(fileKey)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fileKey);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveChanges(); // save current cache before stopping!
                        stopForeground(true);
                    }
                }
            }
            // A failed update is likewise not broadcast. It only ends the pending download's
            // count.
            if ("com.lordezo.almoulik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fileKey = intent.getStringExtra("com.lordezo.almoulik.extra.KEY");
                if (fileKey == null || fileKey.length() == 0)
                    return;
                if (isPendingDownload(fileKey)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fileKey);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveChanges(); // save current cache before stopping!
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void broadcastStatusChanged(String fileKey, final CacheItem.ItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.almoulik.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, so status must not be null.
        intent.putExtra("com.lordezo.almoulik.extra.STATUS", status.name());
        intent.putExtra("com.lordezo.almoulik.extra.FILE", fileKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map for the name, a new empty map is created, registered and filled by an
     * asynchronous load, and the LOADED result is matched against currentFilename, which is set at
     * the end. With a registered map, it is reused and, when replace is true, given the previous
     * current map through processItems.
     */
    void setCurrentFile(String filename, boolean replace) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            cache.removalListener = cacheListener;
            cache.statusListener = statusListener;
            if (replace && currentCache != null && cache != currentCache)
                cache.processItems(currentCache);
            currentCache = cache;
        }
        currentFilename = filename;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and shared by the start notification and the progress notifications. Its
        // channel id matches the one created in onCreate, and ongoing with alert-once makes
        // progress updates replace the notification silently.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingUrl(final String urlString) {
        // Created lazily, because pendingUrls is set back to null whenever it empties.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(urlString);
    }

    @Override
    public boolean isTracked(String fileKey) {
        if (currentCache != null)
            return currentCache.contains(fileKey);
        return false;
    }

    @Override
    public boolean enqueueDownload(String fileKey) {
        // Queues a plain download of the current map's item, with no overwrite and no autoplay.
        return download(fileKey, false, false, null);
    }

    @Override
    public boolean download(String fileKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already pending returns true without starting a second download or raising the
        // count again.
        if (isPendingDownload(fileKey))
            return true;

        // Returns false for a null current map or an empty key.
        if (currentCache == null || fileKey == null || fileKey.length() <= 0)
            return false;
        // An item marked downloaded counts as present only if its file still exists. A missing
        // file falls through to a new download.
        if (!overwrite && currentCache.isDownloaded(fileKey)) {
            String path = currentCache.getItemFile(fileKey);
            if (new File(path).exists()) {
                currentCache.setItem(fileKey, CacheItem.ItemState.READY);
                broadcastAlreadyInCache(fileKey, path);
                return true;
            }
        }
        // Without a connection, false is returned and nothing is broadcast. Only a started
        // download returns true after this point.
        if (ConnectivityChecker.isConnected()) {
            currentCache.setItem(fileKey, CacheItem.ItemState.QUEUED);

            File cacheDirectory = new File(currentCache.getCacheDirectory());
            cacheDirectory.mkdirs();
            // The target file name is stored in the map first, and TO_PATH is then read back
            // through getItemFile, so the downloader writes exactly where the map will look.
            String filename = currentCache.makeFilename(fileKey);
            currentCache.setItemFile(fileKey, filename);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.lordezo.almoulik.extra.FROM_URI", fileKey);
            downloadIntent.putExtra("com.lordezo.almoulik.extra.TO_PATH", currentCache.getItemFile(fileKey));
            downloadIntent.putExtra("com.lordezo.almoulik.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.lordezo.almoulik.extra.AUTOPLAY", autoplay);
            // Records which cache file was current at start, so the receiver can tell whether the
            // result still belongs to the current file.
            downloadIntent.putExtra("com.lordezo.almoulik.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.lordezo.almoulik.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                downloadIntent.putExtra("com.lordezo.almoulik.extra.AUTOPLAY_INTENT", autoplayIntent);
            downloadIntent.putExtra("com.lordezo.almoulik.extra.OVERWRITE", false);
            // Responses typed text/html are listed as unacceptable for an audio download.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.lordezo.almoulik.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            // Counted only for a download that starts, so each count has a result to lower it.
            Notification downloadProgressNotification = getNotificationBuilder().setContentText("")
                    .build();
            // The count goes up and the foreground starts before the downloader service is
            // started. addPendingUrl then makes this URL's result lower the count.
            startForegroundNotification(downloadProgressNotification);
            startService(downloadIntent);
            addPendingUrl(fileKey);
            return true;
        }
        return false;
    }

    boolean isPendingDownload(final String urlString) {
        // False when no download is pending or the URL is null.
        return !(pendingUrls == null || urlString == null) && pendingUrls.contains(urlString);

    }

    @Override
    public boolean deleteItem(final String fileKey) {
        // Needs a current map, a non-empty key and a connection. It returns true once the item is
        // marked downloaded, even when no path is stored. A deletion that is started reports its
        // result later through the callback.
        if (currentCache != null && fileKey != null && fileKey.length() > 0 && ConnectivityChecker.isConnected()) {
            if (currentCache.isDownloaded(fileKey)) {
                final String path = currentCache.getItemFile(fileKey);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // On success, the saved flag is cleared, the state goes back to
                                // READY and DELETED is broadcast. On failure, an error naming the
                                // path is broadcast.
                                if (success) {
                                    currentCache.setItem(fileKey, false);
                                    currentCache.setItem(fileKey, CacheItem.ItemState.READY);
                                    broadcastDeleted(fileKey, path);
                                } else
                                    broadcastErrorMessage(fileKey, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {   // no need to be erased since file doesn't exist
                        // The file is already gone, so only the flags are reset, and no broadcast
                        // is sent.
                        currentCache.setItem(fileKey, false);
                        currentCache.setItem(fileKey, CacheItem.ItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getItem(String fileKey) {
        // Without a current map, the invalid item is returned instead of null.
        if (currentCache != null)
            return currentCache.getItem(fileKey);
        return CacheItem.getInvalidItem();
    }

    /**
     * Saves the current cache to the given file.
     */
    void save(String filename) {
        // Does nothing for a null or empty name, or when that file is already being saved.
        saveCache(filename, currentCache);
    }

    /**
     * True when any item changed after the last confirmed save started. lastSaveTime is set only on
     * a SAVED result, so a cancelled or failed save leaves this true and the next saveChanges tries
     * again.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public boolean isDownloaded(String fileKey) {
        // False when there is no current map.
        if (currentCache != null)
            return currentCache.isDownloaded(fileKey);
        return false;
    }

    @Override
    public String getCacheDirectory() {
        // The empty string stands for no current map. getItemPath and getItemName below use the
        // same convention.
        if (currentCache != null)
            return currentCache.getCacheDirectory();
        return "";
    }

    @Override
    public String getItemPath(String fileKey) {
        if (currentCache != null)
            return currentCache.getItemFile(fileKey);
        return "";
    }

    @Override
    public String getItemName(String fileKey) {
        if (currentCache != null)
            return currentCache.getItemFilename(fileKey);
        return "";
    }

    /**
     * The path of the named file in the cache directory.
     */
    public String getCacheFilePath(String fileName) {
        // Joins the name onto the current map's directory.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Kept in the item and saved with the map; an untracked key is ignored.
     */
    public void setResumePosition(String fileKey, int position) {
        // Writes straight into the item object returned by the map, so no status change is
        // signalled and lastChangeTime is not stamped.
        if (currentCache != null)
            currentCache.getItem(fileKey).resumePosition = position;
    }

    @Override
    public void setItemSaved(String fileKey, boolean flag) {
        // The boolean overload of setItem sets the saved flag, the same call the downloader
        // receiver makes after a download.
        if (currentCache != null)
            currentCache.setItem(fileKey, flag);
    }

    @Override
    public void setItemState(String fileKey, CacheItem.ItemState status) {
        if (currentCache != null)
            currentCache.setItem(fileKey, status);
    }

    @Override
    public void setItemProgress(String fileKey, int fraction) {
        // Progress is passed as an int fraction through setItem's int overload. Its scale is set
        // by AudioCacheMap.
        if (currentCache != null)
            currentCache.setItem(fileKey, fraction);
    }

    @Override
    public void setItemProgressState(String fileKey, int fraction, CacheItem.ItemState status) {
        // Sets progress and state in one call to the map.
        if (currentCache != null)
            currentCache.setItemProgress(fileKey, fraction, status);
    }

    /**
     * Ignores null or empty names and a second request for the file already loading.
     * loadingFilename is set before the loader starts, so its results can be matched.
     */
    void loadCache(String filename) {
        if (filename == null || !(filename.length() > 0) || filename.equals(loadingFilename))
            return;
        Intent cacheIntent = new Intent(this, AudioCacheLoader.class);

        cacheIntent.putExtra("com.lordezo.almoulik.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(cacheIntent);
        // Loading the queued file satisfies the queue, so it is cleared and the saver receiver
        // will not load it again.
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        // Sent after a normal load of the current file and after a successful merge load, carrying
        // the loaded file's name.
        intent.setAction("com.lordezo.almoulik.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.almoulik.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fileKey, String filepath) {
        Intent intent = new Intent();
        // Sent when download finds the item's file already present. No download or count change
        // happens in that case.
        intent.setAction("com.lordezo.almoulik.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.almoulik.extra.FROM_URI", fileKey);
        intent.putExtra("com.lordezo.almoulik.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fileKey, String filepath) {
        Intent intent = new Intent();
        // The local path tells listeners where the audio is being written.
        intent.setAction("com.lordezo.almoulik.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.almoulik.extra.FROM_URI", fileKey);
        intent.putExtra("com.lordezo.almoulik.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fileKey, String filepath) {
        Intent intent = new Intent();
        // Sent from the downloader receiver for the current file and from the updater receiver for
        // other files. A given download produces it once through one of these paths.
        intent.setAction("com.lordezo.almoulik.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.almoulik.extra.FROM_URI", fileKey);
        intent.putExtra("com.lordezo.almoulik.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fileKey, String filepath) {
        Intent intent = new Intent();
        // Sent when an item's file was removed, by deleteItem or by the map's removal listener.
        intent.setAction("com.lordezo.almoulik.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.almoulik.extra.FROM_URI", fileKey);
        intent.putExtra("com.lordezo.almoulik.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        // Sent only for a save confirmed by the saver whose name matches savingFilename.
        intent.setAction("com.lordezo.almoulik.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.almoulik.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        // Generic failure with an empty FILE, used when no message or key is available.
        intent.setAction("com.lordezo.almoulik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.almoulik.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fileKey, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.almoulik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes under ERROR_MESSAGE and the key under FILE. The downloader's own error
        // path instead puts its message under FILE.
        intent.putExtra("com.lordezo.almoulik.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lordezo.almoulik.extra.FILE", fileKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        // Used for both cancelled saves and cancelled loads. Only the file name tells listeners
        // which cache file it concerned.
        intent.setAction("com.lordezo.almoulik.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.almoulik.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
