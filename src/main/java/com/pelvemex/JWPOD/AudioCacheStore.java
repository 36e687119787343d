/*
 * Implemented by AudioCacheMap, where setters create the entry of a new uri and getters answer an
 * unknown uri with the values of an empty item. Every method takes the episode uri as its key, and
 * setStatusListener hears only real status changes.
 */
package com.pelvemex.JWPOD;

import com.pelvemex.JWPOD.CacheItem.CacheState;

/**
 * The cache of downloaded episodes and their playback progress, keyed by uri.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);

    String getCacheDirPath();

    void setStatusListener(StatusListener listener);

    void setProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, int progress, CacheState status);

    void setStatus(String fromUri, CacheState status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    int getProgress(String fromUri);

    CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /**
     * Unlike getFilePath, builds a path from the cache folder and the file name without storing
     * it.
     */
    String createPath(String fromUri);
}
