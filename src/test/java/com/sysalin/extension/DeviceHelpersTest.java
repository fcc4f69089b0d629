/*
 * Exercises the static device helpers in AndroidExtension and AndroidServerGPSExtends the way the
 * native side calls them, each test with its own Robolectric activity. Permissions are granted
 * through the application shadow, and GPS is switched through the LocationManager shadow's GPS
 * provider. Play services are made available by installing the package that PlayServices checks
 * for. Where both classes offer the same check, the tests require both to give the same answer.
 * Permission requests, intent-sender requests and started activities are read back from the
 * activity shadow.
 */
package com.sysalin.extension;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.sysalin.location.AndroidServerGPSExtends;
import com.sysalin.stubs.PlayServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 8 to 12, through AndroidExtension and AndroidServerGPSExtends as the native side calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    /**
     * Robolectric sets up a fresh application and activity for each test, so grants and requests
     * do not carry over between tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void grant(String... permissions) {
        // Grants are made on the application, so every activity of it sees them, including
        // activities built later.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void gps(boolean on) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private boolean gpsPermission() {
        boolean result = AndroidExtension.IS_GPS_PERMISSION(activity);
        // Asserting here keeps the two copies of the permission check in step on every call.
        assertEquals(result, AndroidServerGPSExtends.IS_GPS_PERMISSION(activity));
        return result;
    }

    @Test
    public void locationPermissionNeedsCoarseAndFineAndGpsStateFollowsTheProvider() {
        assertFalse(gpsPermission());
        grant(ACCESS_COARSE_LOCATION);
        // Coarse location alone is not enough, and the check only passes once fine location is
        // granted too.
        assertFalse(gpsPermission());
        grant(ACCESS_FINE_LOCATION);
        assertTrue(gpsPermission());

        // Whether GPS is open follows the GPS provider's enabled state, and both classes must
        // agree.
        gps(false);
        assertFalse(AndroidExtension.IS_GPS_OPEN(activity));
        assertFalse(AndroidServerGPSExtends.IS_GPS_OPEN(activity));
        gps(true);
        assertTrue(AndroidExtension.IS_GPS_OPEN(activity));
        assertTrue(AndroidServerGPSExtends.IS_GPS_OPEN(activity));
    }

    @Test
    public void extensionGpsTurnOnAsksForFineLocationOnlyWhenMissing() {
        AndroidExtension.GPS_TURN_ON(activity);
        // Without fine location, GPS_TURN_ON requests just that permission, under request code 0.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);

        grant(ACCESS_FINE_LOCATION);
        // A new activity is needed because getLastRequestedPermission on the first one would still
        // return the earlier request.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidExtension.GPS_TURN_ON(other);
        assertNull(shadowOf(other).getLastRequestedPermission());
    }

    @Test
    public void serverGpsTurnOnOpensSettingsWithoutPlayServices() {
        // Before gps(false), the call starts no activity; afterwards, with no Play services
        // package installed, it opens the location settings screen directly.
        AndroidServerGPSExtends.GPS_TURN_ON(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        gps(false);
        AndroidServerGPSExtends.GPS_TURN_ON(activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void serverGpsTurnOnAsksPlayServicesToResolveWhenGpsIsOff() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = PlayServices.PACKAGE;
        // With this package installed, PlayServices.Availability reports success, so the helper
        // goes through the settings client.
        shadowOf(activity.getPackageManager()).installPackage(gms);
        gps(false);
        AndroidServerGPSExtends.GPS_TURN_ON(activity);
        // Task listeners run on the main thread, so idling it delivers the failed settings check
        // to the helper.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // A RESOLUTION_REQUIRED failure leads the helper to start the resolution with
        // CHECK_LOCATION_SETTING as its request code.
        assertEquals(AndroidServerGPSExtends.CHECK_LOCATION_SETTING, request.requestCode);
        // The resolution opens the location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothPermissionAskedForOnlyWhenNeitherIsGranted() {
        assertFalse(AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));
        AndroidExtension.BLUETOOTH_OPEN_PERMISSION(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AndroidExtension.PERMISSION_REQUEST_BLUETOOTH, request.requestCode);
        // Both Bluetooth permissions are requested together, scan first and then connect, under
        // PERMISSION_REQUEST_BLUETOOTH.
        assertArrayEquals(new String[] {BLUETOOTH_SCAN, BLUETOOTH_CONNECT}, request.requestedPermissions);

        // Connect alone already counts as Bluetooth permission, so a new activity sees no further
        // request.
        grant(BLUETOOTH_CONNECT);
        assertTrue(AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidExtension.BLUETOOTH_OPEN_PERMISSION(other);
        assertNull(shadowOf(other).getLastRequestedPermission());
    }

    @Test
    public void vibratesAndClearsUserData() {
        // Only the 120 ms duration from this call is checked.
        AndroidExtension.TRIGGER_VIBRATE(activity, 120, 200);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(120, shadowOf(vibrator).getMilliseconds());

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Clearing user data returns true and is recorded by the ActivityManager shadow, and the
        // second class's helper must also return true.
        assertTrue(AndroidExtension.CLEAR_APPLICATION_USER_DATA(activity));
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
        assertTrue(AndroidServerGPSExtends.CLEAR_APPLICATION_USER_DATA(activity));
    }
}
