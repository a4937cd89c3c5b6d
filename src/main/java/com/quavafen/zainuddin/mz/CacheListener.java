package com.quavafen.zainuddin.mz;

/**
 * The cache state of remote audio, keyed by URI, as the episode lists show it.
 */
public interface CacheListener {

    CacheItem.CacheState getStatus(String key);

    /** The stored position in milliseconds, or -1 when there is none. */
    int getProgress(String key);

    interface StatusChangeListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
