/*
 * Stand-in for the system's USB permission dialog, which Robolectric does not show: a shadow of
 * UsbManager, registered in robolectric.properties, that keeps each request the app makes until
 * the user answers it with grant.
 */
package com.telvovex.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {
    private static final List<UsbDevice> asked = new ArrayList<>();
    private static final List<PendingIntent> answers = new ArrayList<>();

    /** The devices the app has asked permission for, oldest first. */
    public static synchronized List<UsbDevice> requests() {
        return new ArrayList<>(asked);
    }

    /** The user allows the oldest request: the device is granted and the app's intent is sent. */
    public static void grant() throws PendingIntent.CanceledException {
        UsbDevice device;
        PendingIntent answer;
        synchronized (UsbPermissionDialog.class) {
            device = asked.remove(0);
            answer = answers.remove(0);
        }
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        org.robolectric.Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
        answer.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    /** Forgets what earlier tests left: Robolectric keeps a shadow's static fields between tests. */
    public static synchronized void resetRequests() {
        asked.clear();
        answers.clear();
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        synchronized (UsbPermissionDialog.class) {
            asked.add(device);
            answers.add(pi);
        }
    }
}
