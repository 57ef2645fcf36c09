/*
 * Stand-in for the Android host's part in starting the app under Robolectric: it launches
 * MainActivity in MainApplication and waits, as the device's main thread would, until React
 * Native's context with the registered modules is up.
 */
package com.telvovex.host;

import android.os.Looper;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.telvovex.MainActivity;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    private AppHost() {}

    /** MainActivity created, started and resumed, with its React context up. */
    public static ActivityController<MainActivity> launch() {
        // React schedules a frame from every frame; frames run only when a test moves the clock.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        reactContext();
        // One frame lays out the root view, which then starts the React application in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    /** The running React context, created first when nothing has started it yet. */
    public static ReactContext reactContext() {
        ShadowChoreographer.setPaused(true);
        ReactInstanceManager manager =
                ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        if (!manager.hasStartedCreatingInitialContext()) manager.createReactContextInBackground();
        long end = System.currentTimeMillis() + 30_000;
        while (manager.getCurrentReactContext() == null) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("React context did not start");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getCurrentReactContext();
    }
}
