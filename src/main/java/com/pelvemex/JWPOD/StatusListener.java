/*
 * Callback for changes of an uri's cache status.
 */
package com.pelvemex.JWPOD;

import com.pelvemex.JWPOD.CacheItem.CacheState;

/**
 * Told when the cache status of an uri changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheState status);
}
