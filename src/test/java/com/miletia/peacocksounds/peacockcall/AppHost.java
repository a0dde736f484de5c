package com.miletia.peacocksounds.peacockcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, which runs no service by itself: it binds
 * and starts the app's real services as the system would, waits for their worker threads, and
 * gives the shadowed MediaPlayer the length of every track.
 */
final class AppHost
{
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        // Robolectric runs every test in one process: the app starts each as a new process would.
        clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        Audio436875_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // An asset's descriptor stands for the asset by its place in the package, whoever opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // AsyncTasks run when they are started, on the calling thread; their results are posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(AudioService.class, "com.miletia.peacocksounds.peacockcall.audio.action.START");
        bindable(AudioCacheService.class, "com.miletia.peacocksounds.peacockcall.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        Service service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    /**
     * Runs the main thread, every service request and the services' workers until all is done.
     * The requests that are waiting are all handed over before the workers are waited for, as the
     * system would hand them over while a worker is busy.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean delivered = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            idleWorkers();
            shadowOf(Looper.getMainLooper()).idle();
            if (!delivered && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /** Lets the clock run, e.g. while a track plays, and then settles. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Waits for the intent services' worker threads to finish what they were given. */
    private void idleWorkers() {
        for (ServiceController<? extends Service> controller : services.values()) {
            Service service = controller.get();
            if (service instanceof IntentService) {
                Looper looper = workerLooper((IntentService) service);
                if (looper != null) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
