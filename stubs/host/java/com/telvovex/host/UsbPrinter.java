/*
 * Stand-in for a printer at the other end of a USB cable, which Robolectric does not have: a
 * shadow of UsbDeviceConnection, registered in robolectric.properties, that keeps every byte the
 * app writes to an OUT endpoint, answers the IEEE 1284 GET_DEVICE_ID request with the printer's
 * device id, and hands what the printer has to say to reads from its IN endpoint.
 */
package com.telvovex.host;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class UsbPrinter {
    private static String deviceId = "";
    private static byte[] pending = new byte[0];
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * Plugs in a printer: one printer-class interface (7/1/2) with a bulk OUT and a bulk IN
     * endpoint, granted to the app when permitted is set.
     */
    public static UsbDevice attach(String name, int vendorId, boolean permitted, String printerDeviceId) {
        deviceId = printerDeviceId;
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printer.setEndpoints(new UsbEndpoint[] {
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {printer});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 0x1234, 0, 0, 0, "Maker", "USB Printer",
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** What the printer sends back on its next reads. */
    public static synchronized void replyWith(String text) {
        pending = text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Every byte the app has written to the printer so far. */
    public static synchronized byte[] received() {
        return received.toByteArray();
    }

    /** Forgets what earlier tests left: Robolectric keeps a shadow's static fields between tests. */
    public static synchronized void reset() {
        deviceId = "";
        pending = new byte[0];
        received.reset();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {}

    /** GET_DEVICE_ID (class request 0 to the device): a two-byte big-endian length, then the id. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request != 0 || (requestType & UsbConstants.USB_DIR_IN) == 0) return -1;
        byte[] id = deviceId.getBytes(StandardCharsets.ISO_8859_1);
        int n = Math.min(length, id.length + 2);
        byte[] answer = new byte[id.length + 2];
        answer[0] = (byte) ((id.length + 2) >> 8);
        answer[1] = (byte) (id.length + 2);
        System.arraycopy(id, 0, answer, 2, id.length);
        System.arraycopy(answer, 0, buffer, 0, n);
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** Writes are kept whole; a read gets what the printer has pending, or times out (-1). */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (UsbPrinter.class) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                received.write(buffer, offset, length);
                return length;
            }
            int n = Math.min(length, pending.length);
            if (n == 0) return -1;
            System.arraycopy(pending, 0, buffer, offset, n);
            pending = Arrays.copyOfRange(pending, n, pending.length);
            return n;
        }
    }
}
