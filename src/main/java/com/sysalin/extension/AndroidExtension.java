/*
 * Static helpers, each called with the current Activity, for clearing app data, checking and
 * requesting location and Bluetooth runtime permissions, checking whether GPS is on, and one-shot
 * vibration. Each method does its work on the spot. Permission requests only open the system
 * dialog; their outcome arrives later in the activity's onRequestPermissionsResult under the given
 * request code.
 */
package com.sysalin.extension;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AndroidExtension {

    private static final int LOCATION_UPDATE_INTERVAL = 15000;
    private static final int LOCATION_UPDATE_FASTEST_INTERVAL = 10000;
    public static final int CHECK_LOCATION_SETTING = 1 << 12;
    public static final int PERMISSION_REQUEST_BLUETOOTH = 1;

    public static boolean CLEAR_APPLICATION_USER_DATA(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // On success the system wipes the app's data and ends its process, so the caller should
        // not count on running afterwards.
        return am.clearApplicationUserData();
    }

    public static boolean IS_GPS_PERMISSION(Activity activity)
    {
        int coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean background = activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED;
            boolean foreground = coarse == PackageManager.PERMISSION_GRANTED && fine == PackageManager.PERMISSION_GRANTED;
            // Since foreground already requires coarse, the result reduces to both coarse and fine
            // being granted; background location does not change it.
            return foreground && (background || coarse == PackageManager.PERMISSION_GRANTED);
        }
        else {
            // Below Android 12 the result reduces to coarse location alone being granted.
            return (activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED) || coarse == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static boolean IS_GPS_OPEN(Activity activity)
    {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Returns false, not an exception, when no location service is available.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void GPS_TURN_ON(Activity activity)
    {
        // Asks only when fine location is missing, using request code 0; the outcome is delivered
        // to the activity later.
        if (ContextCompat.checkSelfPermission(activity,
                                              Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(activity,
                                              new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    public static boolean IS_BLUETOOTH_PERMISSION(Activity activity) {
        // Treated as granted below Android 12 and on one device brand; otherwise either the scan
        // or the connect permission alone is enough.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || Build.BRAND.equals("Hinova")
                || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public static void BLUETOOTH_OPEN_PERMISSION(Activity activity)
    {
        if (!IS_BLUETOOTH_PERMISSION(activity)) {
            // PERMISSION_REQUEST_BLUETOOTH lets the result be told apart in onRequestPermissionsResult.
            activity.requestPermissions(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, PERMISSION_REQUEST_BLUETOOTH);
        }
    }

    public static void TRIGGER_VIBRATE(Activity activity, long ms, int ampl)
    {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // ampl must be 1 to 255 or VibrationEffect.DEFAULT_AMPLITUDE, and ms must be positive,
            // or createOneShot throws IllegalArgumentException.
            vibrator.vibrate(VibrationEffect.createOneShot(ms, ampl));
        }
    }
}
