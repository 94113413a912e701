package com.calsatia.songs.lasthits;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map registered under FILENAME to that file off the UI thread and answers
 * SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    /** Set on the worker thread; onDestroy cancels a save that is still running. */
    private volatile Cancellable cancellable;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go foreground at once. The notification
     * uses the channel that AudioCacheService creates before it starts any of these services.
     */
    static void showForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        showForeground(this);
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
        String filename = intent.getStringExtra("com.calsatia.songs.lasthits.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            cancellable = new CancelFlag();
            try {
                result = map.save(this, filename, cancellable) ? "SAVED" : "CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        localBroadcastManager.sendBroadcast(new Intent("com.calsatia.songs.lasthits.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
