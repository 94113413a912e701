package com.calsatia.songs.lasthits;

// TODO(issue 7)
public class CacheItem {
    public enum CacheItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean downloaded;
    public String fileName;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
