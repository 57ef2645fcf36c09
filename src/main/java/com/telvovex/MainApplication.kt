/*
 * The application: a ReactApplication whose host lists the project's one package of native
 * modules. There is no packager to talk to, so developer support stays off and the bundle comes
 * from the app's assets.
 */
package com.telvovex

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(TelvovexPackage())

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false
    }

  override fun onCreate() {
    super.onCreate()
    // React Native loads its native libraries through SoLoader, which must be set up first.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
