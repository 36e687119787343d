/*
 * Plays the system's part for services under Robolectric. start builds AudioService and
 * AudioCacheService, registers the binders that binding intents receive, then creates both. run
 * alternates idling the main looper with delivering each started service intent until none is
 * queued. stop destroys the two services. The static fields are shared by every caller, so start
 * has to come before any activity, run after each step that starts services, and stop last.
 */
package com.pelvemex.JWPOD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/**
 * The part of the system that Robolectric leaves to a test: the services that the app starts get
 * their intents, and the ones it binds connect. AudioService and AudioCacheService live for the
 * whole test; each IntentService handles its intent on the calling thread.
 */
final class TestHost {
    /**
     * Reassigned by every start, so each test gets fresh instances.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;
    private static ServiceController<AudioService> audioController;
    private static ServiceController<AudioCacheService> cacheController;

    private TestHost() {
    }

    static void start() {
        Application app = RuntimeEnvironment.getApplication();
        audioController = Robolectric.buildService(AudioService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class);
        // get() returns the instance without calling onCreate, so the bindings can be registered
        // before either service is created.
        audioService = audioController.get();
        cacheService = cacheController.get();
        // The bindings come first: AudioService binds to the cache as it is created.
        bindWith(app, "com.pelvemex.JWPOD.audio.action.START", audioService);
        bindWith(app, "com.pelvemex.JWPOD.audio.action.PLAY", audioService);
        bindWith(app, "com.pelvemex.JWPOD.AudioCache.action.START", cacheService);
        cacheController.create();
        audioController.create();
    }

    private static void bindWith(Application app, String action, Service service) {
        // onBind is called directly on the not yet created instance. Whatever it returns is the
        // binder handed to a bind with this action and service class.
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Delivers posted work and started intents until none is left. */
    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Each pass idles first, so work posted by the last delivered intent runs and may queue
        // more. The loop returns only once the started-service queue is empty.
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Flags are always 0 and startId 1. The returned restart mode is ignored.
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                handle(name, intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(String name, Intent intent) {
        try {
            // Any other service gets a new instance per intent, which is created, handles the
            // intent on this thread and is destroyed. getDeclaredMethod sees only methods the
            // class declares itself, so a class that inherits onHandleIntent fails here with an
            // AssertionError.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(type, intent).create();
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
            controller.destroy();
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the exception the service threw, so the test failure names its real cause.
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void stop() {
        // Destroys the services in the reverse of their creation order.
        audioController.destroy();
        cacheController.destroy();
    }
}
