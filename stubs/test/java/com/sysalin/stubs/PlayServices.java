// Stand-in for the Play services app, which no machine here has: Play services count as available
// exactly when the device has the package com.google.android.gms installed, and the location
// settings check answers from the device's own state, as that app would: GPS on succeeds, GPS off
// fails with RESOLUTION_REQUIRED and a resolution that opens the location settings screen.
// Robolectric shadows, registered for every run in robolectric.properties.
package com.sysalin.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class PlayServices {
    public static final String PACKAGE = "com.google.android.gms";

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            try {
                context.getPackageManager().getPackageInfo(PACKAGE, 0);
                return ConnectionResult.SUCCESS;
            } catch (PackageManager.NameNotFoundException e) {
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }

    @Implements(LocationServices.class)
    public static class Location {
        /** A settings client with the one call that the app makes, checkLocationSettings. */
        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(),
                    new Class<?>[] {SettingsClient.class}, (proxy, method, args) -> {
                        if (!method.getName().equals("checkLocationSettings")) {
                            throw new UnsupportedOperationException(method.getName());
                        }
                        return checkLocationSettings(activity);
                    });
        }

        private static Task<LocationSettingsResponse> checkLocationSettings(Context context) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS,
                        new LocationSettingsStates(true, network, false, true, true, false))));
            }
            PendingIntent resolution = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(
                    new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution)));
        }
    }
}
