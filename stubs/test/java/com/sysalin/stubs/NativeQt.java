// Stand-in for the app's native Qt side, which can't be had here: Robolectric shadows that take
// the place of the JNI methods that the Java helpers call, recording each call with its arguments,
// in order, in NativeQt.calls. Registered for every run in robolectric.properties.
package com.sysalin.stubs;

import com.sysalin.AndroidHttpDownloader;
import com.sysalin.androidserialport.AndroidUsbPermissionReceiver;
import com.sysalin.sensor.QtSensorAccuracyNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

public class NativeQt {
    /** Each native call: the method's name, then its arguments. */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

    private static void record(Object... call) {
        calls.add(Arrays.asList(call));
    }

    @Implements(AndroidHttpDownloader.class)
    public static class Downloader {
        @Implementation
        protected static void handleNativeEvent(long nativeContext, int state, String error, double progress) {
            record("handleNativeEvent", nativeContext, state, error, progress);
        }
    }

    @Implements(AndroidUsbPermissionReceiver.class)
    public static class UsbPermissionReceiver extends ShadowBroadcastReceiver {
        @Implementation
        protected void onPermitted(long nativeContext) {
            record("onPermitted", nativeContext);
        }
    }

    @Implements(QtSensorAccuracyNative.class)
    public static class SensorAccuracy {
        @Implementation
        public static void onUpdateAccuracy(long delegate, boolean isHigh) {
            record("onUpdateAccuracy", delegate, isHigh);
        }
    }
}
