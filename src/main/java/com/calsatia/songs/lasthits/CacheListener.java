package com.calsatia.songs.lasthits;

// TODO(issue 7)
public interface CacheListener {
    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
