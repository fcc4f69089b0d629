/*
 * Checks that QtSensorAccuracyNative listens to both the accelerometer and the magnetometer and
 * tells native code about accuracy only when the combined result changes. Both sensors are added
 * to the SensorManager shadow, delegate handle 99 is set statically, and the main looper is idled
 * after register before the listener is looked up. Accuracy changes are fed straight to the
 * listener, and NativeQt.calls records each onUpdateAccuracy.
 */
package com.sysalin.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.sysalin.stubs.NativeQt;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class QtSensorAccuracyNativeTest {

    @Test
    public void reportsEachAccuracyTransitionToNative() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
        NativeQt.calls.clear();

        QtSensorAccuracyNative accuracy = new QtSensorAccuracyNative(activity);
        // setDelegateObject is static, so the handle 99 applies to every instance.
        QtSensorAccuracyNative.setDelegateObject(99L);
        accuracy.register();
        // Runs anything register posted to the main looper, so the listener is in place before it
        // is looked up.
        ShadowLooper.idleMainLooper();
        // The two hasListener checks below show that one listener serves both sensors.
        SensorEventListener listener = shadowOf(sensorManager).getListeners().get(0);
        assertTrue(shadowOf(sensorManager).hasListener(listener, accelerometer));
        assertTrue(shadowOf(sensorManager).hasListener(listener, magnetometer));

        listener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE);
        // Low followed by unreliable gives just one false call, so a second low reading does not
        // repeat the report.
        assertEquals(Arrays.asList(Arrays.asList("onUpdateAccuracy", 99L, false)), NativeQt.calls);
        listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        listener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // Magnetometer medium while the accelerometer is still low adds nothing, and accelerometer
        // high then adds one true call.
        assertEquals(Arrays.asList(Arrays.asList("onUpdateAccuracy", 99L, false),
                Arrays.asList("onUpdateAccuracy", 99L, true)), NativeQt.calls);

        accuracy.unregister();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
