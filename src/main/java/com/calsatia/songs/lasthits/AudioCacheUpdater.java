package com.calsatia.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: action
 * SET_DOWNLOADED marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME (its registered map,
 * else the file, else a new one), saves that file and answers SAVED, CANCELLED or ERROR with the
 * request's extras. PATH, where the download put KEY's file, is the one place a map keeps for KEY
 * (the cache directory and a name from the key), so it is only passed back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.calsatia.songs.lasthits.extra.";

    private LocalBroadcastManager localBroadcastManager;
    /** Set on the worker thread; onDestroy cancels an update that is still running. */
    private volatile Cancellable cancellable;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheSaver.showForeground(this);
    }

    @Override
    public void onDestroy() {
        if (cancellable != null) {
            cancellable.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.calsatia.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Cancellable flag = new CancelFlag();
        cancellable = flag;
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename, flag);
                } catch (FileNotFoundException e) {
                    // Not saved yet: the file starts with this entry.
                }
            }
            result = "CANCELLED";
            if (!flag.isCancelled()) {
                map.setMerged(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                if (map.save(this, filename, flag)) {
                    result = "SAVED";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        localBroadcastManager.sendBroadcast(new Intent("com.calsatia.songs.lasthits.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
