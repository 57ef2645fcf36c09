/*
 * Stand-in for React Native's native side (libreactnativejni and the JS engine), which cannot load
 * on the JVM: a Robolectric shadow, registered in robolectric.properties, that lets the real Java
 * and Kotlin code paths of React Native run under the Android host.
 */
package com.telvovex.host;

import com.facebook.soloader.nativeloader.NativeLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** fbjni's loads go through NativeLoader; like SoLoader here, each one reports success. */
@Implements(NativeLoader.class)
public class ShadowNativeLoader {
    @Implementation
    protected static boolean loadLibrary(String name) {
        return true;
    }

    @Implementation
    protected static boolean loadLibrary(String name, int flags) {
        return true;
    }
}
