/*
 * Holds one uri's cache record as mutable public fields, with the states a cached episode moves
 * through and their display texts.
 */
package com.pelvemex.JWPOD;

import android.content.Context;

/**
 * What the cache knows of one uri: where its file is, how far it was played (ms), its status and
 * whether the file was downloaded.
 */
public class CacheItem {

    /**
     * Each state carries the string resource that getDisplayText resolves, so its text follows the
     * device language.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    public String filePath = "";
    public String fileName = "";
    public int progress;
    public CacheState status = CacheState.NONE;
    public boolean downloaded;

    /**
     * Returns a new record on each call, with empty paths, progress 0, state NONE and not
     * downloaded, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
