/*
 * Declares what a bound client uses on the audio cache: querying, downloading, deleting and
 * updating items and their files, each addressed by the item's URL as fileKey.
 */
package com.lordezo.almoulik;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache: items are keyed by their URL.
 */
public interface AudioCacheApi {
    boolean isTracked(String fileKey);

    boolean enqueueDownload(String fileKey);

    boolean download(String fileKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String fileKey);

    CacheItem getItem(String fileKey);

    boolean isDownloaded(String fileKey);

    String getCacheDirectory();

    String getItemPath(String fileKey);

    String getItemName(String fileKey);

    void setItemSaved(String fileKey, boolean flag);

    void setItemState(String fileKey, CacheItem.ItemState status);

    void setItemProgress(String fileKey, int fraction);

    void setItemProgressState(String fileKey, int fraction, CacheItem.ItemState status);

    /**
     * Told of every change of an item's state, downloaded flag or progress.
     */
    interface StatusListener {
        /**
         * audioKey is the item's URL. status is the item's state after the change, even when only
         * the downloaded flag or the progress changed.
         */
        void onStatusChanged(String audioKey, CacheItem.ItemState status);
    }
}
