package com.belnenex.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.HisenseClientActivity;
import com.zalletia.hisenseshare.HisenseQRActivity;
import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.TvFixture;


import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {MirrorDevices.Screen.class, MirrorDevices.Playback.class, MirrorDevices.PlaybackCapture.class})
public class ScreenMirrorTest {
    private TvFixture f;
    private ActivityController<HisenseClientActivity> main;
    private ServiceController<AndroidMirrorScreenCaptureService> service;

    @Before
    public void devices() {
        // the phone's encoders: H.264 as the screen yields it, AAC frames of about 1/5 of the PCM
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(128 * 1024, 128 * 1024,
                (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> {
                    out.put(new byte[in.remaining() / 5]);
                    in.position(in.limit());
                }));
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        if (main != null) {
            main.destroy();
        }
        if (f != null) {
            f.stop();
        }
    }

    /** The main screen, connected to the stand-in as the connect screen leaves it. */
    private HisenseClientActivity connectedMainScreen(String... settings) throws Exception {
        f = TvFixture.start(settings);
        main = connectedMainScreen(f, "sn=0x100000");
        return main.get();
    }

    /**
     * Starts the launcher and connects it to the stand-in as the connect screen does: the
     * connection, the features it stores, its result 200.
     */
    public static ActivityController<HisenseClientActivity> connectedMainScreen(TvFixture tv, String features) {
        ActivityController<HisenseClientActivity> main = Robolectric.buildActivity(HisenseClientActivity.class).setup();
        tv.connect();
        ((ContextApp) RuntimeEnvironment.getApplication()).setFeatures(features);
        ShadowActivity.IntentForResult connect;
        do {
            connect = shadowOf(main.get()).getNextStartedActivityForResult();
        } while (connect.requestCode != 10);
        shadowOf(main.get()).receiveResult(connect.intent, 200, new Intent());
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // the screens the start opened (guide, connect screen) are done with
        }
        TvFixture.waitFor(() -> tv.tv.messages().stream().anyMatch(m -> m.startsWith("{\"reportClientInfo\"")), 20000);
        return main;
    }

    /** The mirror button through the overlay permission, the microphone and the consent. */
    private void tapMirror(HisenseClientActivity hca) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        hca.findViewById(R.id.iv_mirror_screen).performClick();
        Intent overlay = shadowOf(hca).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(hca).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        TvFixture.waitFor(() -> Manifest.permission.RECORD_AUDIO.equals(
                shadowOf(hca).getLastRequestedPermission().requestedPermissions[0]), 5000);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        hca.onRequestPermissionsResult(shadowOf(hca).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent consent = shadowOf(hca).getNextStartedActivityForResult().intent;
        shadowOf(hca).receiveResult(consent, Activity.RESULT_OK, consentGiven());
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && AndroidMirrorScreenCaptureService.class.getName().equals(started.getComponent().getClassName())) {
                service = Robolectric.buildService(AndroidMirrorScreenCaptureService.class, started).create().startCommand(0, 1);
            }
        }
        assertNotNull("capture service started", service);
    }

    /** The consent screen's result: the system's projection token, allowed to capture audio. */
    private static Intent consentGiven() {
        IMediaProjection projection = new IMediaProjection.Default() {
            @Override
            public boolean canProjectAudio() {
                return true;
            }

            @Override
            public boolean canProjectVideo() {
                return true;
            }
        };
        Binder token = new Binder();
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The TV shows the frames and reports the cast; the main screen's cast panel is up. */
    private void awaitCasting(HisenseClientActivity hca) throws InterruptedException {
        assertTrue(f.tv.awaitMessage("frame ", 20000).endsWith(" bytes key"));
        TvFixture.waitFor(() -> hca.findViewById(R.id.iv_cast_state).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, hca.findViewById(R.id.layout_screen_show).getVisibility());
        assertTrue(AndroidMirrorScreenCaptureService.isMirroring());
    }

    /** The session has ended at the TV, and the main screen's cast panel has gone. */
    private void awaitStopped(HisenseClientActivity hca) throws InterruptedException {
        TvFixture.waitFor(() -> hca.findViewById(R.id.layout_screen_show).getVisibility() == View.GONE, 10000);
        assertNotNull(f.tv.awaitMessage("TEARDOWN rtsp://127.0.0.1/mirror", 5000));
        assertFalse(AndroidMirrorScreenCaptureService.isMirroring());
    }

    /** Job 1: the TV gets the SPS/PPS and the frames, and the main screen shows the cast. */
    @Test
    public void mirrorButtonStreamsTheScreenToTheTv() throws Exception {
        HisenseClientActivity hca = connectedMainScreen();
        tapMirror(hca);
        assertNotNull(f.tv.awaitMessage("OPTIONS * RTSP/1.0", 20000));
        assertNotNull(f.tv.awaitMessage("SETUP rtsp://127.0.0.1/mirror RTSP/1.0", 10000));
        assertEquals("sps/pps 20 bytes nal 7,8", f.tv.awaitMessage("sps/pps", 10000));
        awaitCasting(hca);
        assertTrue(f.tv.awaitMessage("frame ", 10000).endsWith(" bytes delta"));
    }

    /** Job 2: the cast panel's stop button. */
    @Test
    public void stopButtonEndsTheSessionAtTheTv() throws Exception {
        HisenseClientActivity hca = connectedMainScreen();
        tapMirror(hca);
        awaitCasting(hca);
        hca.findViewById(R.id.tv_finish_screen).performClick();
        awaitStopped(hca);
        WindowManager wm = (WindowManager) hca.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        assertFalse("the capture overlay is removed", ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
                .anyMatch(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
    }

    /** Job 3: while mirroring, the playback sound reaches the TV's audio port as AAC. */
    @Test
    public void soundReachesTheTvAsAac() throws Exception {
        tapMirror(connectedMainScreen());
        assertTrue(f.tv.awaitMessage("audio ", 20000).matches("audio \\d+ aac \\d+ bytes, packet \\d+"));
        assertTrue(f.tv.awaitMessage("audio ", 5000).matches("audio \\d+ aac \\d+ bytes, packet \\d+"));
    }

    /** The notification's toggle stops the cast and starts it again. */
    @Test
    public void notificationToggleStopsAndRestarts() throws Exception {
        HisenseClientActivity hca = connectedMainScreen();
        tapMirror(hca);
        awaitCasting(hca);
        Intent toggle = new Intent("com.belnenex.mirror.ButtonClick").putExtra("ButtonId", 2).setPackage(hca.getPackageName());
        hca.sendBroadcast(toggle);
        awaitStopped(hca);
        hca.sendBroadcast(toggle);
        TvFixture.waitFor(() -> hca.findViewById(R.id.layout_screen_show).getVisibility() == View.VISIBLE, 10000);
        assertNotNull(f.tv.awaitMessage("SETUP", 5000));
        assertEquals("sps/pps 20 bytes nal 7,8", f.tv.awaitMessage("sps/pps", 10000));
    }

    /** The notification's toggle is an immutable PendingIntent, so no other app can fill in what it sends. */
    @Test
    public void notificationToggleIsImmutable() throws Exception {
        HisenseClientActivity hca = connectedMainScreen();
        tapMirror(hca);
        Intent toggle = new Intent("com.belnenex.mirror.ButtonClick").setPackage(hca.getPackageName());
        assertNotNull(PendingIntent.getBroadcast(hca, 1, toggle, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }

    /** A capture service started without the consent's projection data is destroyed without a crash. */
    @Test
    public void serviceWithoutProjectionDataStops() {
        Robolectric.buildService(AndroidMirrorScreenCaptureService.class).create().startCommand(0, 1).destroy();
        assertFalse(AndroidMirrorScreenCaptureService.isMirroring());
    }

    /** The TV's disconnectClient ends the cast and the main screen opens the connect screen. */
    @Test
    public void tvDisconnectEndsTheSession() throws Exception {
        HisenseClientActivity hca = connectedMainScreen();
        tapMirror(hca);
        awaitCasting(hca);
        f.tv.sendInNextHeartbeat("disconnectClient");
        awaitStopped(hca);
        assertEquals(HisenseQRActivity.class.getName(),
                shadowOf(hca).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** A TV that takes no mirroring: connect errors, the service's 5 retries, then it gives up. */
    @Test
    public void tvNotListeningGivesTheErrorAndTheRetries() throws Exception {
        HisenseClientActivity hca = connectedMainScreen("tv.mirroring", "false");
        tapMirror(hca);
        for (int i = 0; i < 200 && AndroidMirrorScreenCaptureService.isMirroring(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the retries wait 500 ms each
            Thread.sleep(20);
        }
        assertFalse(AndroidMirrorScreenCaptureService.isMirroring());
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("castsvc")) {
            errors += item.msg.equals("statusCode is===>" + AndroidMirrorConstants.STATUS_ERROR_RTSP_CONNECT) ? 1 : 0;
        }
        assertEquals(AndroidMirrorConstants.RECONNECT_COUNT, errors);
        assertEquals(View.GONE, hca.findViewById(R.id.layout_screen_show).getVisibility());
    }
}
