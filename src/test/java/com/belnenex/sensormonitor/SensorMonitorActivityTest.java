/*
 * Drives sensorMonitorActivity under Robolectric, with two shadow sensors registered and a TV
 * connected through TvFixture. It checks that each switch sends its own on and off control message
 * and that a sensor's events reach the TV while its switch is on. Each step awaits the previous
 * message at the TV before the next click or event, so the order of the awaits is part of the
 * test.
 */
package com.belnenex.sensormonitor;

import static com.zalletia.hisenseshare.tvremote.RemoteMainActivityTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.TvFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SensorMonitorActivityTest {

    /** Each switch turns its own stream on and off at the TV (UDP 12305), and the events go there; closing the screen lets go of a sensor left on. */
    @Test
    public void switchesStreamTheirSensors() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Both sensors are registered before the activity is built and its switches are clicked.
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        TvFixture f = TvFixture.start().connect();
        ActivityController<sensorMonitorActivity> c = Robolectric.buildActivity(sensorMonitorActivity.class).setup();
        try {
            sensorMonitorActivity a = c.get();
            a.findViewById(R.id.zhongli).performClick();
            await(f, "control 258");
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0.5f, 0, 9.5f}).setTimestamp(1).build());
            // The message carries the platform sensor type, 1 for the accelerometer, and the
            // values as Java prints a float array, so 0 becomes 0.0.
            await(f, "sensor 1 [0.5, 0.0, 9.5]");
            a.findViewById(R.id.tuoluoyi).performClick();
            await(f, "control 260");
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[] {0, 0.25f, 0}).setTimestamp(2).build());
            // Type 4 is the gyroscope; its event is sent only after the 260 message shows that its
            // switch took effect.
            await(f, "sensor 4 [0.0, 0.25, 0.0]");
            a.findViewById(R.id.tuoluoyi).performClick();
            await(f, "control 261");
            a.findViewById(R.id.zhongli).performClick();
            await(f, "control 259");
            // By now the first switch has been turned on once and off once, so its on message must
            // have reached the TV exactly one time and not again when the second switch changed.
            org.junit.Assert.assertEquals(1, java.util.Collections.frequency(f.tv.messages(), "control 258"));
            // Turns the first switch back on and leaves it on, so the teardown below has a
            // registered listener to release.
            a.findViewById(R.id.zhongli).performClick();
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
        // After destroy, the activity must no longer be among the sensor manager's listeners, and
        // that includes the sensor left on just before.
        org.junit.Assert.assertFalse(sensors.hasListener(c.get()));
    }
}
