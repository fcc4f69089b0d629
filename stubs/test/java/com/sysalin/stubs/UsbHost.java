// Stand-in for the system's USB service where Robolectric has none: it takes the app's USB
// permission requests and keeps them in UsbHost.requests, unanswered, as a device does until the
// user answers its dialog (answer). Registered for every run in robolectric.properties.
package com.sysalin.stubs;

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
public class UsbHost extends ShadowUsbManager {
    public static final List<UsbDevice> requests = new ArrayList<>();
    private PendingIntent answerIntent;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        requests.add(device);
        answerIntent = pi;
    }

    /**
     * The user answers the last request: a grant is kept, and the request's intent is sent with the
     * device and the answer filled in.
     */
    public void answer(boolean granted) throws PendingIntent.CanceledException {
        UsbDevice asked = requests.get(requests.size() - 1);
        if (granted) {
            grantPermission(asked);
        }
        answerIntent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, asked).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }
}
