/*
 * Stand-in for React Native's native side (libreactnativejni and the JS engine), which cannot load
 * on the JVM: a Robolectric shadow, registered in robolectric.properties, that lets the real Java
 * and Kotlin code paths of React Native run under the Android host.
 */
package com.telvovex.host;

import com.facebook.yoga.YogaNative;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Yoga's layout engine is native too: each new config and node gets its own non-zero handle. */
@Implements(YogaNative.class)
public class ShadowYogaNative {
    private static final AtomicLong handles = new AtomicLong();

    @Implementation
    protected static long jni_YGConfigNewJNI() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeNewJNI() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeNewWithConfigJNI(long config) {
        return handles.incrementAndGet();
    }
}
