/*
 * Runs the whole app under Robolectric and checks what it shows, registers and sends. AppHost
 * launches MainActivity and builds the React context. JsSide records the calls and events the
 * native side sends to JavaScript. UsbPrinter attaches USB devices. The tests cover the root view
 * and keep-screen-on flag, the widget refresh broadcasts on stop, the module names JavaScript
 * sees, USB attach and detach events, and both branches of the background export service.
 * JsSide.clear runs before every test, so the exact-list assertions below count only what that
 * test caused.
 */
package com.telvovex

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.WindowManager
import com.facebook.react.bridge.JavaOnlyMap
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import com.telvovex.host.AppHost
import com.telvovex.host.JsSide
import com.telvovex.host.UsbPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * A getter, not a stored value, so each use reads the application Robolectric created for the
   * current test.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  @Before fun clear() = JsSide.clear()

  @Test fun startsTheReactRootAndRefreshesBothWidgetsOnStop() {
    // launch hands back the activity controller, so the test drives the lifecycle itself, here up
    // to resumed and later through pause and stop.
    val controller = AppHost.launch()
    val activity = controller.get()
    // The first child of the content frame is the root view the activity set.
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertTrue(root is RNGestureHandlerEnabledRootView)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    // Exactly one runApplication call must reach JavaScript, and its first argument, the app key,
    // is telvovex.
    assertEquals(listOf("telvovex"), JsSide.calls().filter { it.method == "runApplication" }.map { it.args[0] })

    // Stopping the activity is what sends the refresh broadcasts. Both intents are explicit: the
    // sales widget's comes first and the business widget's second, each naming its provider class.
    controller.pause().stop()
    assertEquals(
      listOf(
        "com.telvovex.widget.ACTION_REFRESH" to "com.telvovex.widget.MyWidgetProvider",
        "com.telvovex.widget.business.ACTION_REFRESH" to "com.telvovex.widget.MyBusinessWidgetProvider"),
      shadowOf(app).broadcastIntents.map { it.action to it.component!!.className })
  }

  @Test fun registersTheSixModules() {
    // Only classes under com.telvovex are kept, so React Native's own modules stay out of the set.
    // The names are the ones each module reports, for example A4Printer for A4PrinterModule.
    val names = AppHost.reactContext().catalystInstance.nativeModules
      .filter { it.javaClass.name.startsWith("com.telvovex") }.map { it.name }.toSet()
    assertEquals(
      setOf("StartExportServiceModule", "A4Printer", "TSPLPrinter", "UsbA4Printer", "BatteryModule", "MyWidgetModule"),
      names)
  }

  @Test fun usbAttachOfAPrinterAndEveryDetachReachJavaScript() {
    AppHost.reactContext()
    // The true argument grants permission; UsbA4PrinterTest shows that false leads to a permission
    // request instead.
    val printer = UsbPrinter.attach("/dev/bus/usb/001/002", 0x04B8, true, "")
    // A device of class 8, which the type test lists as mass_storage, so it is not a printer.
    val storage = UsbDevice.Builder("/dev/bus/usb/001/003", 0x0781, 1, 8, 6, 80, "Disk", "Stick", "1.0",
      arrayOf<UsbConfiguration>(), "2", false, false, false, false, false).build(IUsbSerialReader.Default())
    // The printer attaches, then the storage device attaches and detaches. Only the printer's
    // attach becomes a USB_ATTACHED event, while the non-printer's detach is still sent as
    // USB_DETACHED with its path.
    for ((action, device) in listOf(
        UsbManager.ACTION_USB_DEVICE_ATTACHED to printer, UsbManager.ACTION_USB_DEVICE_ATTACHED to storage,
        UsbManager.ACTION_USB_DEVICE_DETACHED to storage)) {
      app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
    }
    // The receivers run on the main looper, so it has to drain before the events can be checked.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    assertEquals(listOf("/dev/bus/usb/001/002"), JsSide.events("USB_ATTACHED"))
    assertEquals(listOf("/dev/bus/usb/001/003"), JsSide.events("USB_DETACHED"))
  }

  /**
   * Sets the app's reported process importance, starts the export with false and checks that
   * BackgroundExportService was the service started. It then creates that service and runs
   * onStartCommand with flags 0 and start id 1, and returns the instance.
   */
  private fun exportInBackground(foreground: Boolean): BackgroundExportService {
    // The importance is what the service decides on: cached means the app is in the background,
    // foreground means it is shown.
    val process = ActivityManager.RunningAppProcessInfo(app.packageName, 1, null).apply {
      importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
    }
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(process))
    module<StartExportServiceModule>().startExportService(false)
    val started = shadowOf(app).nextStartedService
    assertEquals(BackgroundExportService::class.java.name, started.component!!.className)
    return Robolectric.buildService(BackgroundExportService::class.java, started).create().startCommand(0, 1).get()
  }

  @Test fun exportServiceRunsInTheForegroundAndSignalsJavaScript() {
    val service = exportInBackground(foreground = false)
    // Running in the background, the service posted a foreground notification.
    assertTrue(shadowOf(service).lastForegroundNotification != null)
    // The event is checked only after two seconds of main-looper time, so a delayed post within
    // that window still counts.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    // Exactly one ExportEvent arrives, a map whose event entry is background_work.
    assertEquals("background_work", (JsSide.events("ExportEvent").single() as JavaOnlyMap).getString("event"))
  }

  @Test fun exportServiceStopsItselfWhileTheAppIsShownAndTrueStartsNothing() {
    val service = exportInBackground(foreground = true)
    // With foreground importance the service stops itself and, even after the same two seconds,
    // sends no event.
    assertTrue(shadowOf(service).isStoppedBySelf)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertTrue(JsSide.events("ExportEvent").isEmpty())

    // exportInBackground already consumed the earlier started service, so null here means the true
    // call started nothing.
    module<StartExportServiceModule>().startExportService(true)
    assertNull(shadowOf(app).nextStartedService)
  }
}
