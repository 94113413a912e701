package com.calsatia.songs.lasthits;

/**
 * Implemented by what follows the audio cache; an AudioCacheMap tells its CacheStatusCallback
 * of each status change of an item.
 */
public interface CacheListener {
    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
