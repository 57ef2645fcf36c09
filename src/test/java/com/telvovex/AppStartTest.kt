package com.telvovex

import com.telvovex.host.AppHost
import com.telvovex.host.JsSide
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test fun starts() {
    val controller = AppHost.launch()
    println(controller.get().window.decorView)
    println(JsSide.calls().map { it.module + "." + it.method + it.args })
    controller.pause().stop()
  }
}
