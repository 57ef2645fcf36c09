/*
 * A React Native module that lets JavaScript start BackgroundExportService. The caller reports
 * whether the app is in the foreground, and true means no service is started.
 */
package com.telvovex

import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.turbomodule.core.interfaces.TurboModule

class StartExportServiceModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), TurboModule {

  override fun getName(): String {
    return "StartExportServiceModule"
  }

  @ReactMethod
  fun startExportService(isForeground: Boolean) {
    if (isForeground) {
      Log.d("ExportService", "JS passed isForeground=true — skipping service start")
      return
    }

    val context = reactApplicationContext
    val intent = Intent(context, BackgroundExportService::class.java)
    // startForegroundService requires the service to call startForeground soon, which
    // BackgroundExportService does on every start.
    context.startForegroundService(intent)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // no-op
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // no-op
  }
}
