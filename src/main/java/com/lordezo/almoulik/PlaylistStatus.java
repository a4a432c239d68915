/*
 * Each job kind has a running state, result states and an error state; loading and expanding can
 * also end cancelled, and UNKNOWN covers no recorded job.
 */
package com.lordezo.almoulik;

/**
 * The status of Audio300916_PlaylistManager's last job, stored under its name and read back by
 * the screen.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
