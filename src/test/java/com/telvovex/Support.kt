package com.telvovex

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import com.telvovex.host.AppHost

/** The JavaScript caller's end of a promise: what it resolved with, or the code it was rejected with. */
class Settled : PromiseImpl(null, null) {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code
  }
}

/** The module as MainApplication's package registered it in the running React context. */
inline fun <reified T : NativeModule> module(): T =
  AppHost.reactContext().catalystInstance.nativeModules.filterIsInstance<T>().single()

/** Bytes as a printer's wire carries them, one character each. */
fun ByteArray.text() = String(this, Charsets.ISO_8859_1)
