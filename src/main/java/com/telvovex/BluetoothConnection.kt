/*
 * Adapts a Bluetooth device to the printer library's IDeviceConnection interface for writing only.
 * The RFCOMM socket is opened and connected in the constructor. If that fails, the error is logged
 * and the fields stay null, so later sends write nothing and isConnect reports false. Reads,
 * listeners and the address-based connect calls are empty implementations.
 */
package com.telvovex

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.OutputStream
import java.util.UUID
import net.posprinter.IConnectListener
import net.posprinter.IDeviceConnection
import net.posprinter.IPOSListener
import net.posprinter.posprinterface.IDataCallback
import net.posprinter.posprinterface.IStatusCallback

class BluetoothConnection(private val device: BluetoothDevice) : IDeviceConnection {
    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null

    init {
        try {
            // connect() blocks the constructing thread until the link succeeds or throws.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
            socket?.connect()
            outputStream = socket?.outputStream
            Log.d("BluetoothConnection", "✅ Connected to ${device.name}")
        } catch (e: Exception) {
            Log.e("BluetoothConnection", "❌ Failed to connect: ${e.message}")
        }
    }

    /**
     * Write failures are logged and swallowed, so this method gives the caller no result to check.
     */
    override fun sendData(data: ByteArray) {
        try {
            outputStream?.write(data)
            outputStream?.flush()
        } catch (e: Exception) {
            Log.e("BluetoothConnection", "❌ Send failed: ${e.message}")
        }
    }

    /**
     * Sends each chunk in list order; a failure in one chunk does not stop the rest.
     */
    override fun sendData(datas: MutableList<ByteArray>) {
        for (d in datas) sendData(d)
    }

    /**
     * Returns -1 when there is no output stream or write or flush throws, 0 when data is null, and
     * otherwise data's size, so a 12-byte array returns 12.
     */
    override fun sendSync(data: ByteArray?): Int {
        return try {
            data?.let {
                val out = outputStream ?: return -1
                out.write(it)
                out.flush()
                it.size
            } ?: 0
        } catch (e: Exception) {
            Log.e("BluetoothConnection", "❌ sendSync failed: ${e.message}")
            -1
        }
    }

    override fun close() {
        try {
            socket?.close()
            Log.d("BluetoothConnection", "✅ Socket closed")
        } catch (e: Exception) {
            Log.e("BluetoothConnection", "⚠️ Close failed: ${e.message}")
        }
    }

    /**
     * Reflects the socket's own state, and is false when construction never created a socket.
     */
    override fun isConnect(): Boolean = socket?.isConnected ?: false

    /**
     * Falls back to a fixed label when the device name is null.
     */
    override fun getConnectInfo(): String = device.name ?: "BT Device"

    override fun getConnectType(): Int = 1 // Bluetooth Connection Type

    /**
     * The library's address-based connect, read and status hooks are empty; connecting happens
     * only in the constructor, and readSync always yields null.
     */
    override fun connect(address: String?, listener: IConnectListener?) {}
    override fun connect(address: String?, listener: IPOSListener?) {}
    override fun connectSync(address: String?, listener: IConnectListener?): Boolean = false
    override fun connectSync(address: String?, listener: IPOSListener?): Boolean = false
    override fun isConnect(command: ByteArray?, callback: IStatusCallback?) {}
    override fun readData(size: Int, callback: IDataCallback?) {}
    override fun readData(callback: IDataCallback?) {}
    override fun readSync(size: Int): ByteArray? = null
    override fun startReadLoop(callback: IDataCallback?) {}
    override fun setConnectInfo(info: String?) {}
    override fun setSendCallback(callback: IStatusCallback?) {}
    override fun closeSync() {}
}
