package com.calsatia.songs.lasthits;

/**
 * What the audio cache keeps for one track: its status, whether its file is downloaded, the name
 * of that file in the cache directory, the temporary file a running download writes, and the
 * saved playback position.
 */
public class CacheItem {
    public enum CacheItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean downloaded;
    public String fileName = "";
    public String tempPath = "";
    public int progress;

    /**
     * A new item with no status, no file and no position; it stands for "not in the cache".
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
