/*
 * Runs the TV-to-phone mirror path end to end with a paused main looper: a shadow AVC decoder
 * records the size of each input buffer, and the main screen's mirror button opens
 * RemoteMainActivityV2. The test hands that screen a surface by hand and runs the service it
 * queues. It then reads what TvFixture's TV received and what the decoder saw, and moves the
 * looper clock until the silence timeout closes the screen.
 */
package com.zalletia.hisenseshare.tvmirror.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belnenex.mirror.ScreenMirrorTest;
import com.belnenex.util.MsgPassService;
import com.zalletia.hisenseshare.HisenseClientActivity;
import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.TvFixture;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivityV2;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayControlTest {

    /**
     * The main screen's TV-mirror button on a TV with feature bit 21: RemoteMainActivityV2 tells
     * the TV PlayControl's ports, the TV's OPTIONS and ANNOUNCE get RTSPResponder's answers, its
     * H.264 reaches the decoder, and when the TV falls silent the timeout closes the screen.
     */
    @Test
    public void tvScreenIsDecodedUntilTheTimeoutClosesIt() throws Exception {
        // The decoder callback appends while the test polls, so a copy-on-write list lets reads
        // and appends run without locking.
        final List<Integer> decoded = new CopyOnWriteArrayList<Integer>();
        // A 256 KiB input buffer, big enough for the key frame checked below (over 50000 bytes),
        // and a 1024-byte output buffer. The callback sets position to limit, marking each buffer
        // as fully consumed.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 1024, 1024,
                (in, out) -> {
                    decoded.add(in.remaining());
                    in.position(in.limit());
                }));
        // Twelve mirror frames plus the SPS/PPS buffer give the 13 decoder inputs counted below.
        TvFixture f = TvFixture.start("tv.features", "sn=0x300000", "tv.mirrorFrames", "12");
        ActivityController<HisenseClientActivity> main = ScreenMirrorTest.connectedMainScreen(f, "sn=0x300000");
        ActivityController<RemoteMainActivityV2> screen = null;
        try {
            main.get().findViewById(R.id.iv_mirro_tv).performClick();
            // The click only queues an Intent, so the test builds the screen from it and keeps
            // every extra the main screen set.
            Intent open = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(RemoteMainActivityV2.class.getName(), open.getComponent().getClassName());
            screen = Robolectric.buildActivity(RemoteMainActivityV2.class, open).setup();
            Activity tvScreen = screen.get();

            // the window system creates the picture's surface
            final Surface surface = new Surface(new SurfaceTexture(0));
            // Robolectric makes no real surface, so a holder returning one over a SurfaceTexture
            // is handed to each callback on the preview view.
            SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
            SurfaceView view = (SurfaceView) tvScreen.findViewById(R.id.belnenex_sv_preview);
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            // The screens only queue MsgPassService, so nothing written through it reaches the TV
            // until it runs here.
            runServices();

            String start = f.tv.awaitMessage("TVMirrorStart", 10000);
            // The start message carries the video mirror port, then the RTSP video port, separated
            // by CRLF.
            assertEquals("TVMirrorStart\r\n" + PlayControl.getInstance().getVideoMirrorPort() + "\r\n"
                    + PlayControl.getInstance().getRtspVideoPort(), start);
            // awaitMessage returns the whole matching message, so the RTSP answers' headers can be
            // checked as well.
            assertTrue(f.tv.awaitMessage("phone answered OPTIONS: RTSP/1.0 200 OK", 10000).contains("Public: ANNOUNCE"));
            assertTrue(f.tv.awaitMessage("phone answered ANNOUNCE: RTSP/1.0 200 OK", 10000).contains("CSeq: 2"));
            TvFixture.waitFor(() -> decoded.size() == 13, 20000); // SPS/PPS, then 12 frames
            assertTrue(decoded.get(1) > 50000); // the key frame's picture

            assertFalse(tvScreen.isFinishing());
            // The paused looper runs nothing delayed until its clock moves; 10 s of silence must
            // finish the screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(tvScreen.isFinishing());
        } finally {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            // PlayControl comes from getInstance and is not owned by the screen, so it is stopped
            // separately.
            PlayControl.getInstance().stop();
            main.destroy();
            f.stop();
        }
    }

    /** Plays the system's part for the services the screens start (MsgPassService writes to the TV). */
    static void runServices() {
        Intent service;
        // Drains the started-service queue: MsgPassService Intents are created and started with
        // flags 0 and start id 1; others are dropped.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() != null && MsgPassService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(MsgPassService.class, service).create().startCommand(0, 1);
            }
        }
    }
}
