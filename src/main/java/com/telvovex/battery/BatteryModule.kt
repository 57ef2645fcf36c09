/*
 * Reports battery level and charging state to React Native in two ways: as a one-shot promise and
 * as a stream of "BatteryChanged" events. getBatteryInfo reads the sticky ACTION_BATTERY_CHANGED
 * intent without subscribing. The event path registers batteryReceiver, which converts each
 * broadcast through getBatteryInfoMap and emits the result. addListener and removeListeners keep a
 * count, so the receiver runs only while at least one JavaScript listener exists. invalidate also
 * unregisters it, and receiverRegistered keeps start and stop from registering or unregistering
 * twice.
 */
package com.telvovex.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class BatteryModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * True only while batteryReceiver is registered, so startListening and stopListening can be
     * called repeatedly.
     */
    private var receiverRegistered = false
    /**
     * Number of active JavaScript listeners. removeListeners never lets it drop below zero.
     */
    private var listenerCount = 0

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val batteryInfo = getBatteryInfoMap(intent)
            sendEvent("BatteryChanged", batteryInfo)
        }
    }

    @ReactMethod
    fun getBatteryInfo(promise: Promise) {
        try {
            // Registering a null receiver returns the last sticky battery intent without
            // subscribing. A null result means no battery status is available.
            val intent = reactContext.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            ) ?: run {
                promise.reject("BATTERY_ERROR", "Unable to read battery status")
                return
            }

            promise.resolve(getBatteryInfoMap(intent))
        } catch (error: Exception) {
            promise.reject("BATTERY_ERROR", error.message, error)
        }
    }

    @ReactMethod
    fun startListening() {
        if (!receiverRegistered) {
            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Because the battery broadcast is sticky, the receiver gets the current intent right
            // after registration, so the first event arrives at once.
            reactContext.registerReceiver(batteryReceiver, filter)
            receiverRegistered = true
        }
    }

    @ReactMethod
    fun stopListening() {
        if (receiverRegistered) {
            try {
                reactContext.unregisterReceiver(batteryReceiver)
            } catch (_: Exception) {
                // ignore if already unregistered
            }
            // The flag is cleared even if unregistering threw, so a later startListening registers
            // again.
            receiverRegistered = false
        }
    }

    @ReactMethod
    fun addListener(eventName: String) {
        listenerCount += 1
        // Only the change from zero to one listener starts the receiver. Later listeners reuse it.
        if (listenerCount == 1) startListening()
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Example: with 3 listeners, removeListeners(5) gives -2, which is clamped to 0, and the
        // receiver is stopped.
        listenerCount -= count
        if (listenerCount < 0) listenerCount = 0
        if (listenerCount == 0) stopListening()
    }

    private fun getBatteryInfoMap(intent: Intent?): WritableMap {
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1

        // Example: level 45 with scale 50 gives 90.0, which is not rounded. A missing extra reads
        // as -1 and yields 0.0.
        val percentage = if (level >= 0 && scale > 0) {
            (level.toDouble() * 100.0) / scale.toDouble()
        } else {
            0.0
        }

        // A full battery counts as charging, so a plugged-in device at 100% reports true.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

        return Arguments.createMap().apply {
            putDouble("percentage", percentage)
            putBoolean("isCharging", isCharging)
        }
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Unregisters when the module is torn down, so the receiver does not outlive the React
     * instance.
     */
    override fun invalidate() {
        super.invalidate()
        stopListening()
    }

    override fun getName(): String = "BatteryModule"
}
