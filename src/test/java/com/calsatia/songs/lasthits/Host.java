package com.calsatia.songs.lasthits;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of Android's host that Robolectric leaves out. Like Android, it creates the real
 * service that the app binds and hands the app its real binder, and it delivers each intent the
 * app starts to the real service (an IntentService's onHandleIntent runs for it on its worker
 * thread), until no started intent is left. Its MediaPlayer info provider (every source lasts two minutes) stands
 * in for decoding.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // each test is a new process: the app's broadcasts start with no receivers of an earlier one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        bindable(new Intent("com.calsatia.songs.lasthits.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.calsatia.songs.lasthits.audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent("com.calsatia.songs.lasthits.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Hands the app the real binder of the service that the intent binds. */
    private void bindable(Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    /** The running instance of a service, created on first use as Android does. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        return (T) services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Runs the main looper while background work goes on, until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and delivers the started intents, until none is left. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Delivers one started intent to its service's onStartCommand. An IntentService hands it on
     * to its worker thread, whose onHandleIntent the host waits for; its queue then is empty, so
     * it stops itself and is destroyed.
     */
    void deliver(Intent intent) {
        String className = intent.getComponent().getClassName();
        Service service = service(className);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            services.remove(className);
            service.onDestroy();
        }
    }
}
