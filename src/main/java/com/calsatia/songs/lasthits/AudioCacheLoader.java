package com.calsatia.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache map from a file off the UI thread and broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Cancellation arrives through onStartCommand on the main thread, while loading runs on the
     * worker thread.
     */
    private LocalBroadcastManager localBroadcastManager;
    private volatile Cancellable cancellable;


    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This stops a load that is still running when the service goes away.
     */
    @Override
    public void onDestroy() {
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String audioFileName =
                intent.getStringExtra("com.calsatia.songs.lasthits.extra.FILENAME");

        if (audioFileName == null || "".equals(audioFileName)) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                Bundle extras = intent.getExtras();

                // The request extras, if any (a CANCEL has none), are copied so receivers can
                // match the error to the request they sent.
                if (extras != null) {
                    errorIntent.putExtras(extras);
                }
            }
            localBroadcastManager.sendBroadcast(errorIntent);
            return;
        }

        // Each request gets a fresh flag, so a cancel only affects the load that is currently
        // running. The worker keeps its own reference, as onDestroy clears the field.
        final Cancellable cancelFlag = new CancelFlag();
        cancellable = cancelFlag;

        try {
                AudioCacheMap audioCacheMap = new AudioCacheMap(null);
                audioCacheMap.load(this, audioFileName, cancelFlag);
                if (cancelFlag.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    // The filename is set explicitly, in addition to the copied extras.
                    broadcastIntent.putExtra("com.calsatia.songs.lasthits.extra.FILENAME", audioFileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    // The map is stored before LOADED is broadcast, so a receiver can already look
                    // it up.
                    AudioCacheService.registerCache(audioFileName, audioCacheMap);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

        } catch (FileNotFoundException fnfe) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // something went wrong
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            errorIntent.putExtras(extras);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // This flags the running load; loads queued behind it still run. The CANCEL intent
                // is passed on to the queue, where onHandleIntent then sees it, and the service
                // stops once its queue is empty.
                if (action.equals("com.calsatia.songs.lasthits.AudioCacheLoader.action.CANCEL")) {
                    if (cancellable != null) {
                        cancellable.cancel();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
