/*
 * The start: does the Android host's part under Robolectric and no more. It launches MainActivity
 * in MainApplication, takes it to resumed and then stopped, and prints what came out.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.telvovex

import android.view.WindowManager
import com.facebook.react.ReactRootView
import com.telvovex.host.AppHost
import com.telvovex.host.JsSide
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test fun start() {
    val controller = AppHost.launch()
    val activity = controller.get()
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    println("root view: ${root.javaClass.name} running \"${root.jsModuleName}\"")
    println("keep screen on: ${activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0}")
    println("JavaScript side got: " + JsSide.calls().joinToString { "${it.module}.${it.method}(${it.args.first()})" })
    val modules = AppHost.reactContext().catalystInstance.nativeModules
      .filter { it.javaClass.name.startsWith("com.telvovex") }.map { it.name }
    println("registered modules: $modules")

    controller.pause().stop()
    shadowOf(activity.application).broadcastIntents.forEach {
      println("on stop, broadcast ${it.action} to ${it.component?.className}")
    }
  }
}
