/*
 * Stand-in for a printer paired over Bluetooth, which Robolectric does not have: a shadow of
 * BluetoothSocket, registered in robolectric.properties, whose RFCOMM link connects at once and
 * keeps every byte the app writes to it.
 */
package com.telvovex.host;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothSocket.class)
public class BluetoothPrinter {
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final Set<BluetoothDevice> paired = new HashSet<>();

    private boolean connected;

    /** Pairs a device of the given Bluetooth class (e.g. 0x0680 for a printer) with the adapter. */
    public static BluetoothDevice pair(String name, String address, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        // The user allowed the app to connect to nearby devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        paired.add(device);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(paired));
        return device;
    }

    /** Every byte the app has written to a paired printer so far. */
    public static synchronized byte[] received() {
        return received.toByteArray();
    }

    /** Forgets what earlier tests left: Robolectric keeps a shadow's static fields between tests. */
    public static synchronized void reset() {
        received.reset();
        paired.clear();
    }

    @Implementation
    protected void connect() {
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (BluetoothPrinter.class) {
                    received.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (BluetoothPrinter.class) {
                    received.write(b, off, len);
                }
            }
        };
    }

    @Implementation
    protected void close() {
        connected = false;
    }
}
