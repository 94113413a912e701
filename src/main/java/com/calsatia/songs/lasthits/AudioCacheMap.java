package com.calsatia.songs.lasthits;

import android.content.Context;

import java.io.IOException;

// TODO(issue 7)
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    CacheListener.CacheStatusCallback statusCallback;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasEntry(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.CacheItemStatus getStatus(String key) { return CacheItem.CacheItemStatus.NONE; }
    public void setStatus(String key, CacheItem.CacheItemStatus status) { }
    public void setMerged(String key, boolean merged) { }
    public void setProgress(String key, int progress) { }
    public boolean isCached(String key) { return false; }
    public String getPath(String key) { return ""; }
    public String getTempPath(String key) { return ""; }
    public void setTempPath(String key, String path) { }
    public String getCacheDirectory() { return ""; }
    public void mergeFrom(AudioCacheMap other) { }
    public void load(Context context, String filename, Cancellable cancellable) throws IOException { }
}
