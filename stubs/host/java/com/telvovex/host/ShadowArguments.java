/*
 * Stand-in for React Native's native side (libreactnativejni and the JS engine), which cannot load
 * on the JVM: a Robolectric shadow, registered in robolectric.properties, that lets the real Java
 * and Kotlin code paths of React Native run under the Android host.
 */
package com.telvovex.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Maps and arrays that live in Java, as the native ones would in C++. */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
