/*
 * Exercises AirMouseActivity against a TV run by TvFixture by feeding it shadow accelerometer and
 * gyroscope events and awaiting the text messages each one should send, with fields separated by
 * CRLF. feed spaces events apart and stamps them with System.nanoTime, so each event carries a
 * later timestamp than the one before. The test follows one ordered path: the opening handshake,
 * accelerometer movement, the gyroscope pointer and its clamp at the screen corner, calibration,
 * keys, volume, sensitivity and close.
 */
package com.zalletia.hisenseshare;

import static com.zalletia.hisenseshare.tvremote.RemoteMainActivityTest.await;
import static com.zalletia.hisenseshare.tvremote.RemoteMainActivityTest.startServices;
import static com.zalletia.hisenseshare.tvremote.RemoteMainActivityTest.tap;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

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
public class AirMouseActivityTest {

    /**
     * Sleeps 15 ms before each event, so consecutive events are at least that far apart in both
     * real time and their nanoTime timestamps.
     */
    private static void feed(ShadowSensorManager sensors, Sensor sensor, float... values) throws InterruptedException {
        Thread.sleep(15);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(System.nanoTime()).build());
    }

    /** Accelerometer moves until the gyroscope speaks; the gyroscope pointer stays within the TV's 1920x1080. */
    @Test
    public void airMouseMovesThePointer() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        TvFixture f = TvFixture.start().connect();
        ActivityController<AirMouseActivity> c = Robolectric.buildActivity(AirMouseActivity.class).setup();
        try {
            AirMouseActivity a = c.get();
            // Both opening messages are awaited before any sensor data is fed.
            await(f, "GETFBINFO");
            await(f, "SWICHEVENT\r\n0");
            feed(sensors, accelerometer, 0, 0, 9.8f);
            // Two accelerometer readings are fed, the second one tilted; the message that follows
            // is matched by its opening line only.
            feed(sensors, accelerometer, 2, 1, 9.8f);
            await(f, "AIRMOUSEEVNET\r\n");
            // the pointer starts in the middle of the TV's screen, and leaves it at no edge
            while (f.tv.awaitMessage("GYROSCOPEEVENT\r\n960.0\r\n540.0\r\n-1", 100) == null) {
                // Still gyroscope readings are fed, one per 100 ms wait, until the pointer is
                // reported at 960,540, half of 1920 by 1080.
                feed(sensors, gyroscope, 0, 0, 0);
            }
            for (int i = 0; i < 10; i++) {
                // Ten strongly negative readings on the first and third axes, alternating between
                // -100 and -101, push the pointer to the bottom-right corner, where the awaited
                // message shows it held at 1920,1080 and not beyond.
                feed(sensors, gyroscope, -100 - i % 2, 0, -100 - i % 2);
            }
            await(f, "GYROSCOPEEVENT\r\n1920.0\r\n1080.0\r\n-1");
            tap(a.findViewById(R.id.calibrate), 1, 1);
            // After calibrate, a single still reading puts the pointer back at the centre.
            feed(sensors, gyroscope, 0, 0, 0);
            await(f, "GYROSCOPEEVENT\r\n960.0\r\n540.0\r\n-1");
            tap(a.findViewById(R.id.home), 1, 1);
            await(f, "KEYEVENT\r\n3");
            tap(a.findViewById(R.id.back), 1, 1);
            await(f, "KEYEVENT\r\n4");
            View volume = a.findViewById(R.id.vol_progresss);
            // Tapping the middle of the volume bar makes the activity send a setVolume request,
            // which is matched by its prefix only because the level is not fixed here.
            tap(volume, volume.getWidth() / 2f, volume.getHeight() / 2f);
            startServices();
            await(f, "MediaControl\r\nsetVolume ");
            TextView factor = (TextView) a.findViewById(R.id.tiptext);
            String before = factor.getText().toString();
            View sensitivity = a.findViewById(R.id.seekfactor);
            // Tapping 2 pixels from the right end of the sensitivity bar must change the factor
            // text, so the bar's position is what drives that text.
            tap(sensitivity, sensitivity.getWidth() - 2, sensitivity.getHeight() / 2f);
            assertNotEquals(before, factor.getText().toString());
            // onClickClose is called with a null view; closing must tell the TV to disable the
            // mouse.
            a.onClickClose(null);
            await(f, "MOUSEENABLEEVENT\r\n0");
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
    }
}
