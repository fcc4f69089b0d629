/*
 * Listens for USB device attachment and for the answer to its own USB permission request, and
 * tells native code through onPermitted when access is granted. Construction registers the
 * receiver and prepares the permission PendingIntent; deinitialize unregisters it once. On attach,
 * it asks the user for permission when the device lacks it, and the result of that request comes
 * back to this same receiver as ACTION_USB_PERMISSION. The static helpers list attached devices
 * and open one, independent of any instance.
 */
package com.sysalin.androidserialport;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UnspecifiedRegisterReceiverFlag")
public class AndroidUsbPermissionReceiver extends BroadcastReceiver {
    private final long _nativeContext;
    public static final String ACTION_USB_PERMISSION = "com.sysalin.androidserialport.USB_PERMISSION";
    private Context _context;
    private UsbManager _usbManager;
    private PendingIntent _permissionIntent;

    public AndroidUsbPermissionReceiver(long nativeContext, Context context) {
        _nativeContext = nativeContext;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the export mode can be given; RECEIVER_NOT_EXPORTED lets only this
            // app and the system deliver broadcasts to it.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        _context = context;
        _usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The intent is tied to this package so the permission result returns only here. From
        // Android 12 it must be mutable, because UsbManager fills in the device and granted
        // extras.
        _permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    public void deinitialize() {
        // Clearing _context makes a second call a no-op instead of a second unregisterReceiver,
        // which would throw.
        if(_context != null) {
            _context.unregisterReceiver(this);
            _context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_USB_PERMISSION.equals(action)) {
            boolean result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            Log.d("BroadcastReceiver", "permission granted = " + result);
            if (result) {
                onPermitted(_nativeContext);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            boolean result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            Log.d("BroadcastReceiver", "permission granted = " + result);
            if (result) {
                onPermitted(_nativeContext);
            } else {
                // Permission is requested only when the device is not already permitted; the
                // answer arrives later as ACTION_USB_PERMISSION.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (!_usbManager.hasPermission(usbDevice))
                    _usbManager.requestPermission(usbDevice, _permissionIntent);
            }
        }
    }

    private native void onPermitted(long nativeContext);

    public static List<UsbDevice> GetUsbDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        List<UsbDevice> result;
        if (deviceList != null) {
            Log.d("GetUsbDevices", "Get Usb Devices Count:" + deviceList.size());
            result = new ArrayList<>(deviceList.values());
        } else {
            // Never returns null: a missing device map yields an empty list.
            result = new ArrayList<>();
        }
        return result;
    }

    public static UsbDeviceConnection OpenDevice(Context context, UsbDevice usbDevice) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager.openDevice(usbDevice);
    }
}
