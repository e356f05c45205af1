package com.TorriDor.music;

/**
 * Implemented by AudioCacheService; holds the listener type an AudioCacheMap reports to.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChange(String fromUri, CacheItem.CacheStatus status);
    }
}
