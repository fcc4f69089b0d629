/*
 * Watches accuracy on the accelerometer and magnetic field sensors and reports to native code when
 * it crosses between low and medium-or-better. setDelegateObject stores a native handle and looks
 * up the native onUpdateAccuracy by reflection. register and unregister post listener changes to
 * the UI thread. The shared listener flips isHigh only on transitions and invokes the native
 * method with the handle. Transitions are only logged until setDelegateObject succeeds, because
 * invoke is skipped while the Method is null.
 */
package com.sysalin.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.lang.reflect.Method;

public class QtSensorAccuracyNative {
    private final String TAG = "QtSensorAccuracyNative";
    private SensorManager sensorManager = null;
    private Activity activity = null;
    private Sensor accelerometer = null;
    private Sensor magneticField = null;
    /**
     * Last reported state; it starts true and is reset to true on each register, so the first
     * report after registering is a drop.
     */
    private boolean isHigh;
    /**
     * Opaque handle passed back unchanged to native code; it stays 0 until setDelegateObject is
     * called.
     */
    public static long m_delegateObject = 0;
    /**
     * Reflective handle to the static native method; it stays null if the lookup fails.
     */
    public static Method onUpdateAccuracy = null;

    public QtSensorAccuracyNative(Activity activity) {
        this.activity = activity;
        this.sensorManager = (SensorManager) this.activity.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks that sensor type.
        accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticField = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        isHigh = true;
    }

    public static native void onUpdateAccuracy(long delegate, boolean isHigh);

    public static void setDelegateObject(long delegateObject) {
        m_delegateObject = delegateObject;
        try {
            // If this lookup throws, onUpdateAccuracy stays null and accuracy changes are then
            // only logged.
            onUpdateAccuracy = QtSensorAccuracyNative.class.getDeclaredMethod("onUpdateAccuracy", Long.TYPE, Boolean.TYPE);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void register() {
        synchronized (this) {
            if (sensorManager!=null) {
                // The synchronized block guards only the posting; the registration itself runs
                // later on the UI thread, in posting order with unregister.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reset so that a low reading after re-registering is reported even if
                            // the previous session ended low.
                            isHigh = true;
                            sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                            sensorManager.registerListener(sensorEventListener, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
                            Log.d(TAG, "register");
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public void unregister() {
        synchronized (this) {
            if (sensorManager!=null) {
                // Posted to the UI thread after any pending registration, and removes the listener
                // from both sensors.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sensorManager.unregisterListener(sensorEventListener);
                        Log.d(TAG, "unregister");
                    }
                });
            }
        }
    }

    /**
     * Both sensors share this listener, so low accuracy on either one flips the state; sensor
     * readings themselves are ignored.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            try {
                // Accuracy below MEDIUM (UNRELIABLE or LOW) counts as low. For example, a LOW
                // report from the magnetometer while isHigh is true sets it to false and reports
                // false; a later LOW from the accelerometer does nothing because the state is
                // already low.
                if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && isHigh) {
                    isHigh = false;
                    if (onUpdateAccuracy != null) {
                        // For a static method the receiver argument is ignored, so passing the
                        // listener as this is harmless.
                        onUpdateAccuracy.invoke(this, m_delegateObject, isHigh);
                    }
                    Log.d(TAG, "LOW ACCURACY");
                } else if (accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && !isHigh){
                    isHigh = true;
                    if (onUpdateAccuracy != null) {
                        onUpdateAccuracy.invoke(this, m_delegateObject, isHigh);
                    }
                    Log.d(TAG, "High ACCURACY");
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };
}
