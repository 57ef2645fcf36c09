/*
 * Stand-in for React Native's native side (libreactnativejni and the JS engine), which cannot load
 * on the JVM: a Robolectric shadow, registered in robolectric.properties, that lets the real Java
 * and Kotlin code paths of React Native run under the Android host.
 */
package com.telvovex.host;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.JavaScriptModuleRegistry;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Calls into JavaScript modules (event emitters, AppRegistry) reach the recording JsSide. */
@Implements(JavaScriptModuleRegistry.class)
public class ShadowJavaScriptModuleRegistry {
    @Implementation
    protected <T extends JavaScriptModule> T getJavaScriptModule(CatalystInstance instance, Class<T> moduleInterface) {
        String module = JavaScriptModuleRegistry.getJSModuleName(moduleInterface);
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[] {moduleInterface}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    JsSide.receive(module, method.getName(), args == null ? Arrays.asList() : Arrays.asList(args));
                    return null;
                }));
    }
}
