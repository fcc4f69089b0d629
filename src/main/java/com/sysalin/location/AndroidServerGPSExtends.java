/*
 * Provides static helpers for an Activity: wiping the app's user data, checking location
 * permissions, checking whether the GPS provider is on, and asking the user to turn location on.
 * GPS_TURN_ON first calls IS_GPS_OPEN and does nothing if GPS is already enabled. If Google Play
 * services is available, it builds a high-accuracy location request and has SettingsClient check
 * the device settings; a resolvable failure launches the system dialog, whose answer comes back to
 * the activity's onActivityResult under CHECK_LOCATION_SETTING. Without Play services it opens the
 * system location settings screen instead.
 */
package com.sysalin.location;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class AndroidServerGPSExtends {

    /**
     * Both values are in milliseconds: 15000 is a 15 s desired interval and 10000 a 10 s fastest
     * interval. They only shape the request used for the settings check; no location updates are
     * requested here.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 15000;
    private static final int LOCATION_UPDATE_FASTEST_INTERVAL = 10000;
    /**
     * Request code passed to startResolutionForResult (0x1000 = 4096); the activity's
     * onActivityResult must match it to pick out the user's answer to the location dialog.
     */
    public static final int CHECK_LOCATION_SETTING = 0x1000;

    /**
     * Asks ActivityManager to erase all of this app's user data and returns its boolean result.
     */
    public static boolean CLEAR_APPLICATION_USER_DATA(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        return am.clearApplicationUserData();
    }

    public static boolean IS_GPS_PERMISSION(Activity activity) {
        int finePermission = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePermission = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean fineGranted = finePermission == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = coarsePermission == PackageManager.PERMISSION_GRANTED;
        // On Android 12 and later, both fine and coarse location must be granted. The background
        // term is ORed with coarseGranted, which is already required, so it never changes the
        // result.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){//12
            int backgroundPermission = activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            boolean backgroundGranted =  coarsePermission == PackageManager.PERMISSION_GRANTED && backgroundPermission == PackageManager.PERMISSION_GRANTED;
            return (fineGranted && coarseGranted) && (backgroundGranted || coarseGranted);
        }else{
            // Below Android 12, backgroundGranted already requires coarse, so the result reduces
            // to coarseGranted alone. For example, fine denied and coarse granted gives true.
            int backgroundPermission = activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            boolean backgroundGranted =  backgroundPermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED;
            return (backgroundGranted || coarseGranted);
        }
    }

     /**
      * Only the GPS provider is checked, not network location, and a null LocationManager counts
      * as off.
      */
     public static boolean IS_GPS_OPEN(Activity activity){
        LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
         return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void GPS_TURN_ON(Activity activity) {
        if(IS_GPS_OPEN(activity)){
            return;
        }
        // The settings-check path needs Play services; any result code other than SUCCESS falls
        // through to opening the settings screen.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if( code == ConnectionResult.SUCCESS){
            SettingsClient client = LocationServices.getSettingsClient(activity);
            LocationRequest locationRequest = LocationRequest.create();
            if(locationRequest == null)return;
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
            locationRequest.setFastestInterval(LOCATION_UPDATE_FASTEST_INTERVAL);

            LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder();
            locationSettingsRequestBuilder.addLocationRequest(locationRequest);


            // The check is asynchronous. The listeners are registered with the activity, so Play
            // services drops them when the activity stops.
            Task<LocationSettingsResponse> task = client.checkLocationSettings(locationSettingsRequestBuilder.build());
            task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    // 服务已开启
                }
            });

            task.addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // The cast assumes the failure is an ApiException. Only RESOLUTION_REQUIRED is
                    // acted on; other status codes end here with no action.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                // Shows the system dialog for enabling location; the user's choice
                                // arrives in onActivityResult with CHECK_LOCATION_SETTING.
                                resolvable.startResolutionForResult(activity, CHECK_LOCATION_SETTING);
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            });
        }else{
            // Without Play services the user is sent to the system location settings screen, and
            // no result is awaited.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
        }
    }
}
