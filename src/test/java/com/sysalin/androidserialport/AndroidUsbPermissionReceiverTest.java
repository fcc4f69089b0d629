/*
 * Tests AndroidUsbPermissionReceiver against Robolectric's UsbManager. The UsbHost shadow of that
 * manager records permission requests in UsbHost.requests and lets the test answer them, and
 * NativeQt.calls records each onPermitted. Both lists are static and shared across tests, so clear
 * empties them before each test. Broadcasts are sent through the application and the main looper
 * is idled, so receivers have run before the checks.
 */
package com.sysalin.androidserialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sysalin.stubs.NativeQt;
import com.sysalin.stubs.UsbHost;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AndroidUsbPermissionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * The serial reader passed to build returns A1, the same serial number given to the builder.
     */
    private final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001,
            0, 0, 0, "maker", "serial port", "1.0", new UsbConfiguration[0], "A1",
            false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "A1";
                }
            });

    @Before
    public void clear() {
        NativeQt.calls.clear();
        UsbHost.requests.clear();
    }

    private boolean registered(AndroidUsbPermissionReceiver receiver) {
        // Matches by identity among the application's registered receivers, so it tells whether
        // this exact instance is still registered.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void attachAsksPermissionAndOnlyAGrantReachesNative() throws Exception {
        // Constructing the receiver registers it with the application at once, and 7 is the native
        // context that onPermitted later receives.
        AndroidUsbPermissionReceiver receiver = new AndroidUsbPermissionReceiver(7L, app);
        assertTrue(registered(receiver));

        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Attaching a device that lacks permission produces exactly one request, for that device.
        assertEquals(Collections.singletonList(device), UsbHost.requests);

        UsbHost usbHost = (UsbHost) shadowOf(usbManager);
        // A denied answer must reach nothing native, and the answer is only delivered once the
        // looper is idled.
        usbHost.answer(false);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.emptyList(), NativeQt.calls);
        usbHost.answer(true);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(Arrays.asList("onPermitted", 7L)), NativeQt.calls);

        // Calling deinitialize a second time must not throw.
        receiver.deinitialize();
        receiver.deinitialize();
        assertFalse(registered(receiver));
        // Once unregistered, a granted-permission broadcast must add no call, so the count stays
        // at 1.
        broadcast(new Intent(AndroidUsbPermissionReceiver.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(1, NativeQt.calls.size());
    }

    @Test
    public void attachedDeviceWithPermissionIsNotAskedAgain() {
        // Attaches the device with permission already granted, so its attach broadcast should
        // cause no request.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        new AndroidUsbPermissionReceiver(7L, app);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertTrue(UsbHost.requests.isEmpty());
    }

    @Test
    public void listsAndOpensAttachedDevices() {
        // With no attached devices, GetUsbDevices gives an empty list, not null.
        assertTrue(AndroidUsbPermissionReceiver.GetUsbDevices(app).isEmpty());
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        assertEquals(Collections.singletonList(device), AndroidUsbPermissionReceiver.GetUsbDevices(app));
        assertNotNull(AndroidUsbPermissionReceiver.OpenDevice(app, device));
    }
}
