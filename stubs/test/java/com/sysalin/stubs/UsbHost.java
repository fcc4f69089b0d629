// Stand-in for the system's USB service where Robolectric has none: it takes the app's USB
// permission requests and keeps them in UsbHost.requests, unanswered, as a device does until the
// user answers its dialog. Registered for every run in robolectric.properties.
package com.sysalin.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbHost extends ShadowUsbManager {
    public static final List<UsbDevice> requests = new ArrayList<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        requests.add(device);
    }
}
