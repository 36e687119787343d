/*
 * Names each step of loading, expanding and saving a playlist with its outcomes. Renaming a
 * constant changes the name that gets stored.
 */
package com.pelvemex.JWPOD;

/**
 * The state of Podcast32191_PlaylistManager's last job, stored by name in its preferences.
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
