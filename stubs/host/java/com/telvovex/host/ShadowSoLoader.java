/*
 * Stand-in for React Native's native side (libreactnativejni and the JS engine), which cannot load
 * on the JVM: a Robolectric shadow, registered in robolectric.properties, that lets the real Java
 * and Kotlin code paths of React Native run under the Android host.
 */
package com.telvovex.host;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** No shared library exists here; every load reports success and the natives stay no-ops. */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, ExternalSoMapping mapping) {}

    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {}

    @Implementation
    protected static boolean loadLibrary(String name) {
        return true;
    }

    @Implementation
    protected static boolean loadLibrary(String name, int flags) {
        return true;
    }
}
