package com.dorvarel.reggaetonradio;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of an Android system that Robolectric leaves out: it records startService and
 * bindService but runs no service. This keeps one instance of each service, hands the app's
 * bindings their binders and delivers every started intent, as the system would.
 */
final class AppHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /** Makes the app's bindings to the playback and cache services connect. */
    static void bindServices() {
        services.clear();
        bind(AudioService.class, "com.dorvarel.reggaetonradio.audio.action.START");
        bind(AudioService.class, "com.dorvarel.reggaetonradio.audio.action.PLAY");
        bind(AudioCacheService.class, "com.dorvarel.reggaetonradio.AudioCache.action.START");
    }

    static <T extends Service> T service(final Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /**
     * Runs the main looper and the started services until both are idle, waiting up to
     * timeoutMillis for background work (worker threads, loopback servers) to post its results.
     */
    static void settle(final long timeoutMillis) throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final long end = System.currentTimeMillis() + timeoutMillis;
        do {
            ShadowLooper.idleMainLooper();
            for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
                deliver(intent);
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    private static void bind(final Class<? extends Service> cls, final String action) {
        final Application context = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(action, null, context, cls);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, cls), service(cls).onBind(intent));
    }

    private static void deliver(final Intent intent) throws Exception {
        final Class<? extends Service> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        final Service service = service(cls);
        if (service instanceof IntentService) {
            // The worker thread's job, done here in order.
            final Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
        else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
