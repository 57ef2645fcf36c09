/*
 * Tests BatteryModule and A4PrinterModule as the running React context holds them. Battery state
 * comes from sticky ACTION_BATTERY_CHANGED broadcasts: getBatteryInfo reads the last one, and
 * BatteryChanged events flow only while the listener count is above zero. Printing loads HTML into
 * the module's WebView, waits for the page-finished callback and leaves one job in PrintSpooler.
 * Promises are Settled objects, whose value or rejection code the assertions read.
 */
package com.telvovex

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.print.PrintAttributes
import android.webkit.WebView
import com.facebook.react.bridge.JavaOnlyMap
import com.telvovex.battery.BatteryModule
import com.telvovex.host.AppHost
import com.telvovex.host.JsSide
import com.telvovex.host.PrintSpooler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * The broadcast is sticky so getBatteryInfo can read the last state later, and the looper drains
   * so registered receivers get it at once.
   */
  private fun battery(level: Int, scale: Int, status: Int) {
    @Suppress("DEPRECATION")
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
      .putExtra(BatteryManager.EXTRA_STATUS, status))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Turns a resolved or emitted map into the pair (percentage, isCharging).
   */
  private fun info(map: Any?) = (map as JavaOnlyMap).let { it.getDouble("percentage") to it.getBoolean("isCharging") }

  @Test fun batteryInfoAndEventsOnlyWhileListened() {
    val module = module<BatteryModule>()
    // No battery broadcast has been sent yet, so there is no sticky intent and the call rejects
    // with BATTERY_ERROR.
    val none = Settled().also { module.getBatteryInfo(it) }
    assertEquals("BATTERY_ERROR", none.code)

    battery(45, 50, BatteryManager.BATTERY_STATUS_FULL)
    // Level 45 of scale 50 gives 45 * 100 / 50 = 90.0, and status FULL counts as charging.
    assertEquals(90.0 to true, info(Settled().also { module.getBatteryInfo(it) }.value))

    JsSide.clear()
    // Two adds and then removeListeners(1) leave one listener, so 20 and 19 are emitted.
    // removeListeners(5) takes the count to zero or below, and 18 is not emitted.
    module.addListener("BatteryChanged")
    module.addListener("BatteryChanged")
    battery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING)
    module.removeListeners(1)
    battery(19, 100, BatteryManager.BATTERY_STATUS_CHARGING)
    module.removeListeners(5)
    battery(18, 100, BatteryManager.BATTERY_STATUS_DISCHARGING)
    // The sticky intent arrives on registering, then each change while a listener is left.
    assertEquals(listOf(90.0 to true, 20.0 to false, 19.0 to true), JsSide.events("BatteryChanged").map { info(it) })

    // Registering again delivers the sticky intent, then holding 18, which is the fourth event.
    // After invalidate the 17 change is not emitted.
    module.addListener("BatteryChanged")
    module.invalidate()
    battery(17, 100, BatteryManager.BATTERY_STATUS_DISCHARGING)
    assertEquals(4, JsSide.events("BatteryChanged").size)
  }

  @Test fun printHtmlHandsAnA4MonochromeJobWithoutMarginsToThePrintSystem() {
    val module = module<A4PrinterModule>()
    // No activity has been launched yet, so printHtml rejects with NO_ACTIVITY.
    val noScreen = Settled().also { module.printHtml("<p>x</p>", "Invoice 7", it) }
    assertEquals("NO_ACTIVITY", noScreen.code)

    AppHost.launch()
    val printed = Settled().also { module.printHtml("<h1>Invoice</h1>", "Invoice 7", it) }
    shadowOf(Looper.getMainLooper()).idle()
    // The private printWebView field is read by reflection to reach the WebView the module loads
    // the HTML into.
    val webView = A4PrinterModule::class.java.getDeclaredField("printWebView").apply { isAccessible = true }.get(module) as WebView
    // The WebView engine's part: the page has loaded, twice over as it may report.
    repeat(2) { shadowOf(webView).webViewClient.onPageFinished(webView, null) }
    assertEquals(true, printed.value)

    // The job takes its name from the title argument, with A4 paper, monochrome colour and no
    // margins.
    val job = PrintSpooler.jobs().single()
    assertEquals("Invoice 7", job.name)
    assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes.mediaSize)
    assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, job.attributes.colorMode)
    assertEquals(PrintAttributes.Margins.NO_MARGINS, job.attributes.minMargins)
  }
}
