/*
 * Listens for USB attach and detach broadcasts and forwards the device name to the JavaScript side
 * as "USB_ATTACHED" or "USB_DETACHED" events. onReceive reads the UsbDevice from the intent,
 * decides whether it qualifies, and passes the name to emitEvent. emitEvent reaches the current
 * React context through MainApplication's host. Any exception in either method is logged and
 * swallowed, so a broadcast never crashes the app.
 */
package com.telvovex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.facebook.react.modules.core.DeviceEventManagerModule

class UsbPermissionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val action = intent.action
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)

            // A broadcast without the device extra carries nothing to forward, so it ends here.
            if (device == null) {
                Log.w("USB_RECEIVER", "⚠️ Null device in intent")
                return
            }

            // The per-interface class lets devices whose class is declared on their interfaces
            // pass as well as the printer class.
            val isPrinter =
                device.deviceClass == UsbConstants.USB_CLASS_PRINTER ||
                device.deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE

            when (action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    Log.i("USB_RECEIVER", "🔌 USB device attached: ${device.deviceName}")
                    if (isPrinter) emitEvent(context, "USB_ATTACHED", device.deviceName)
                }

                // Detach is emitted for every device, with no isPrinter check, so JavaScript may
                // see detaches it never saw attach.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    Log.i("USB_RECEIVER", "🔌 USB device detached: ${device.deviceName}")
                    emitEvent(context, "USB_DETACHED", device.deviceName)
                }
            }

        } catch (e: Exception) {
            Log.e("USB_RECEIVER", "❌ Crash in UsbReceiver: ${e.message}", e)
        }
    }

    private fun emitEvent(context: Context, eventName: String, data: String) {
        try {
            // The cast requires the application to be MainApplication; otherwise it throws and the
            // catch below logs it.
            val reactContext = (context.applicationContext as MainApplication)
                .reactNativeHost
                .reactInstanceManager
                .currentReactContext

            reactContext
                ?.getJSModule(
                    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                )
                ?.emit(eventName, data)

            // This line also logs when currentReactContext was null and nothing was emitted.
            Log.d("USB_RECEIVER", "📤 Emitted event $eventName with data: $data")
        } catch (e: Exception) {
            Log.e("USB_RECEIVER", "❌ Failed to emit JS event: ${e.message}")
        }
    }
}
