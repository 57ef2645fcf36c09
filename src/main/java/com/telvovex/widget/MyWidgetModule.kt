/*
 * Registers a React Native module named "MyWidgetModule" that defines no methods of its own.
 */
package com.telvovex.widget

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class MyWidgetModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "MyWidgetModule"
}
