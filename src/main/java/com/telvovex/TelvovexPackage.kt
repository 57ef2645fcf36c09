/*
 * Registers the app's native modules with React Native. It has no view managers.
 */
package com.telvovex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.telvovex.battery.BatteryModule
import com.telvovex.widget.MyWidgetModule

/**
 * A new instance of each of the six modules is built for every context passed in. AppTest checks
 * the names JavaScript sees, and three printer modules register under names that differ from their
 * class names.
 */
class TelvovexPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      StartExportServiceModule(reactContext),
      A4PrinterModule(reactContext),
      TSPLPrinterModule(reactContext),
      UsbA4PrinterModule(reactContext),
      BatteryModule(reactContext),
      MyWidgetModule(reactContext)
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
