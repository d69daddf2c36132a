package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletia.escreen.util.SharedPreferencesUtil;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/** Connecting to the TV stand-in in each way the connect screen offers, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConnectTest {

    private HisenseClientActivity main;
    private ShadowActivity.IntentForResult qrRequest;

    @Before
    public void notFirstStart() {
        // frames (the connecting spinner repeats forever) come as the clock moves, not at once
        ShadowChoreographer.setPaused(true);
        SharedPreferencesUtil.putBoolean(RuntimeEnvironment.getApplication(), SharedPreferencesUtil.FIRST_OPEN, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.NFC, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the launcher and the connect screen it opens for a result. */
    private HisenseQRActivity startConnectScreen() {
        main = Robolectric.buildActivity(HisenseClientActivity.class).setup().get();
        qrRequest = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(HisenseQRActivity.class, qrRequest.intent).setup().get();
    }

    /** Waits for the connect screen to finish and hands its result to the launcher. */
    private void deliverResult(HisenseQRActivity qr) {
        until(qr::isFinishing, 30000);
        ShadowActivity s = shadowOf(qr);
        shadowOf(main).receiveResult(qrRequest.intent, s.getResultCode(), s.getResultIntent());
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    static void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void listedTvConnectsOnTapAndMainScreenShowsItsName() throws Exception {
        TvFixture f = TvFixture.start("tv.name", "Living Room TV");
        try {
            HisenseQRActivity qr = startConnectScreen();
            final ListView list = qr.findViewById(R.id.device_rv_view);
            until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1, 15000);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Living Room TV", ((TextView) row.findViewById(R.id.text1)).getText().toString());

            list.performItemClick(row, 0, 0);
            deliverResult(qr);
            assertEquals(200, shadowOf(qr).getResultCode());
            assertEquals("Living Room TV", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
            assertTrue(f.tv.awaitMessage("sayHello", 1000) != null);
        } finally {
            f.stop();
        }
    }
}
