/*
 * Hosts the React Native "telvovex" component, keeps the screen awake while it is shown, and
 * wraps the root view for gesture handling. Whenever the activity stops, it broadcasts a refresh
 * action to each of the two home-screen widget providers.
 */
package com.telvovex

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.telvovex.widget.MyBusinessWidgetProvider
import com.telvovex.widget.MyWidgetProvider
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "telvovex"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Keeps the display on for as long as this window is visible.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    object : DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled
    ) {
      // Replaces the default root view with the gesture-handler root, so gestures from that
      // library work across the whole React tree.
      override fun createRootView() =
        RNGestureHandlerEnabledRootView(this@MainActivity)
    }

  override fun onStop() {
    super.onStop()

    // Explicit intents target each provider class directly, and each provider gets its own action
    // string.
    val intent = Intent(this, MyWidgetProvider::class.java).apply {
      action = "com.telvovex.widget.ACTION_REFRESH"
    }
    sendBroadcast(intent)

    val businessIntent = Intent(this, MyBusinessWidgetProvider::class.java).apply {
      action = "com.telvovex.widget.business.ACTION_REFRESH"
    }
    sendBroadcast(businessIntent)
  }
}
