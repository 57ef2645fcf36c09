/*
 * Adapts a USB printer to the printer library's IDeviceConnection interface for writing only. The
 * constructor opens the device, claims interface 0 and picks its first OUT endpoint, recording
 * success only in the two nullable fields. sendData performs a bulk transfer when both fields are
 * set and otherwise just logs. isConnect is true only when both fields are set. All other library
 * methods are empty or return fixed values.
 */
package com.telvovex

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.util.Log
import net.posprinter.IConnectListener
import net.posprinter.IDeviceConnection
import net.posprinter.IPOSListener
import net.posprinter.posprinterface.IDataCallback
import net.posprinter.posprinterface.IStatusCallback

/**
 * Opening the device needs USB permission for usbDevice to be granted already; any failure during
 * setup leaves the fields null and is only logged.
 */
class UsbConnection(
    private val usbDevice: UsbDevice,
    private val usbManager: UsbManager
) : IDeviceConnection {

    private var usbConnection: UsbDeviceConnection? = null
    private var endpointOut: UsbEndpoint? = null

    init {
        try {
            if (usbDevice.interfaceCount == 0) {
                Log.w("USB", "⚠️ USB device has no interfaces")
            } else {
                // Only interface 0 is examined.
                val usbInterface = usbDevice.getInterface(0)
                val connection = usbManager.openDevice(usbDevice)

                // With force set to true, claiming can detach a kernel driver bound to the
                // interface. On failure, the opened connection is closed rather than kept.
                if (connection != null && connection.claimInterface(usbInterface, true)) {
                    usbConnection = connection

                    // Picks the first OUT endpoint and stops; with endpoints [IN, OUT, OUT] it
                    // takes index 1.
                    for (i in 0 until usbInterface.endpointCount) {
                        val endpoint = usbInterface.getEndpoint(i)
                        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                            endpointOut = endpoint
                            break
                        }
                    }

                    if (endpointOut == null) {
                        Log.w("USB", "⚠️ No OUT endpoint found in USB interface")
                    } else {
                        Log.i("USB", "✅ USB connection ready")
                    }
                } else {
                    Log.e("USB", "❌ Failed to open or claim interface")
                    connection?.close()
                }
            }

        } catch (e: Exception) {
            // An exception keeps whatever was set before it was thrown, so usbConnection can be
            // set while endpointOut is null, and isConnect then reports false.
            Log.e("USB", "🔥 Exception in UsbConnection init: ${e.message}", e)
        }
    }

    override fun sendData(data: ByteArray) {
        try {
            val conn = usbConnection
            val endpoint = endpointOut

            if (conn != null && endpoint != null) {
                // Sends the whole array in a single bulk transfer with a 1000 ms timeout. The
                // result is the number of bytes sent, or negative on failure, and it is only
                // logged.
                val result = conn.bulkTransfer(endpoint, data, data.size, 1000)
                Log.i("USB", "📤 Sent data, result=$result")
            } else {
                Log.w("USB", "⚠️ Cannot send data: connection or endpoint is null")
            }
        } catch (e: Exception) {
            Log.e("USB", "❌ Exception while sending data: ${e.message}", e)
        }
    }

    /**
     * Chunks go out in list order; each one is sent and logged on its own.
     */
    override fun sendData(datas: MutableList<ByteArray>) {
        for (data in datas) {
            sendData(data)
        }
    }

    override fun close() {
        try {
            usbConnection?.close()
            usbConnection = null
            endpointOut = null
            Log.i("USB", "🔌 USB connection closed")
        } catch (e: Exception) {
            Log.e("USB", "❌ Exception while closing USB connection: ${e.message}", e)
        }
    }

    override fun isConnect(): Boolean = usbConnection != null && endpointOut != null

    override fun getConnectInfo(): String = ""

    /**
     * Type 0 here, versus 1 in BluetoothConnection; getConnectInfo above is always empty.
     */
    override fun getConnectType(): Int = 0

    override fun connect(address: String?, listener: IConnectListener?) {}
    override fun connect(address: String?, listener: IPOSListener?) {}
    override fun connectSync(address: String?, listener: IConnectListener?): Boolean = false
    override fun connectSync(address: String?, listener: IPOSListener?): Boolean = false
    override fun isConnect(command: ByteArray?, callback: IStatusCallback?) {}
    override fun readData(size: Int, callback: IDataCallback?) {}
    override fun readData(callback: IDataCallback?) {}
    /**
     * readSync yields an empty array, and sendSync returns 0 without sending anything; the
     * remaining hooks do nothing.
     */
    override fun readSync(size: Int): ByteArray? = ByteArray(0)
    override fun startReadLoop(callback: IDataCallback?) {}
    override fun sendSync(data: ByteArray?): Int = 0
    override fun setConnectInfo(info: String?) {}
    override fun setSendCallback(callback: IStatusCallback?) {}
    override fun closeSync() {}
}
