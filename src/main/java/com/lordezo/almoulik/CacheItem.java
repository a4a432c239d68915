/*
 * Keeps one cached audio file's record as plain mutable fields. getInvalidItem hands out a fresh
 * default item where a lookup finds nothing.
 */
package com.lordezo.almoulik;

/**
 * One audio file of the cache: its file name in the cache directory, whether it is on disk, its
 * state, its download progress and where its playback resumes.
 */
public class CacheItem {
    public String fileName = "";
    public boolean downloaded;
    /**
     * Starts as NONE with an empty file name, the same values getInvalidItem returns.
     */
    public ItemState state = ItemState.NONE;
    int progress;
    int resumePosition;

    public enum ItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * A new item that belongs to no cache, so changing it changes nothing.
     */
    static CacheItem getInvalidItem() {
        return new CacheItem();
    }
}
