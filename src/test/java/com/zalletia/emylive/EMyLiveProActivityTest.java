/*
 * Covers two paths under Robolectric. In the first, RemoteMainActivity starts EMyLiveProActivity
 * for a result, the capture screen saves a preview frame and hands back its file path, and the
 * remote then shows that file as a bitmap. The test plays both sides of startActivityForResult by
 * hand: it builds the capture screen from the intent the remote started, then passes that screen's
 * result back with receiveResult. In the second, VoiceCapture sends microphone data to a TV run by
 * TvFixture.
 */
package com.zalletia.emylive;

import static com.zalletia.hisenseshare.tvremote.RemoteMainActivityTest.await;
import static com.zalletia.hisenseshare.tvremote.RemoteMainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;

import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.TvFixture;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EMyLiveProActivityTest {

    /** The remote's camera button: the camera's picture is saved, its path returned and shown by the remote. */
    @Test
    public void capturedPictureReturnsToTheRemote() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<RemoteMainActivity> remote = Robolectric.buildActivity(RemoteMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RemoteMainActivity.class)).setup();
        try {
            remote.get().findViewById(R.id.btn_screen).performClick();
            ShadowActivity.IntentForResult started = shadowOf(remote.get()).getNextStartedActivityForResult();
            // The request code 10 is kept in started and reused when the result is handed back
            // below.
            assertEquals(10, started.requestCode);
            ActivityController<EMyLiveProActivity> capture = Robolectric.buildActivity(EMyLiveProActivity.class,
                    started.intent).setup();
            // mCamera is read by reflection to reach the camera the screen opened, whose preview
            // size decides how large the frame must be.
            Camera camera = ReflectionHelpers.getField(capture.get(), "mCamera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            // An NV21 frame holds one luma byte per pixel plus half as many chroma bytes, so width
            // times height times 3 / 2; at 640x480 that is 460800 bytes. Filling every byte with
            // 128 gives a flat mid-grey.
            byte[] grey = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(grey, (byte) 128);
            // A preview frame has to arrive before the capture click, so that the screen has a
            // picture to save.
            shadowOf(camera).invokePreviewCallback(grey);
            capture.get().findViewById(R.id.remote_capture_button).performClick();
            assertTrue(capture.get().isFinishing());
            ShadowActivity result = shadowOf(capture.get());
            // The result code the screen sets is also 10, the same number as the request code.
            assertEquals(10, result.getResultCode());
            // The capture screen is torn down before its result is passed on, so it is gone by the
            // time the remote receives the result.
            capture.pause().stop().destroy();
            shadowOf(remote.get()).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
            ImageView shown = (ImageView) remote.get().findViewById(R.id.full_touchPad_mouse);
            // The remote may not show the bitmap at once, so this polls for up to 10 seconds until
            // the image view holds a BitmapDrawable.
            waitFor(() -> shown.getDrawable() instanceof BitmapDrawable, 10000);
            String path = result.getResultIntent().getStringExtra("saved_file_name");
            assertTrue(new File(path).length() > 0);
            // The bitmap shown must be decoded from the very path the capture screen returned.
            assertEquals(path, shadowOf(((BitmapDrawable) shown.getDrawable()).getBitmap()).getCreatedFromPath());
        } finally {
            remote.pause().stop().destroy();
        }
    }

    /** VoiceCapture streams the microphone to the TV's speaker port. */
    @Test
    public void voiceReachesTheSpeakerPort() throws Exception {
        // Each read sleeps as long as that many bytes take at 22050 bytes per second, so audio
        // arrives at a steady pace; 320 bytes sleep 14 ms (320000 / 22050, rounded down).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
                try {
                    Thread.sleep(length * 1000L / 22050);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes instead of throwing.
                    return 0;
                }
                // Otherwise the whole requested length is reported as read, and the buffer's
                // contents are left as they are.
                return length;
            }
        });
        TvFixture f = TvFixture.start();
        // the TV's address and the speaker port a connection sets (DeviceConnectionHelper)
        VoiceCapture voice = new VoiceCapture("127.0.0.1", 25123);
        try {
            voice.start();
            // Two packets of 320 bytes are awaited in turn, so the stream must keep sending after
            // its first packet.
            await(f, "voice 320 bytes");
            await(f, "voice 320 bytes");
        } finally {
            // close and then join, with a 5 second limit, end the capture thread before the TV
            // fixture stops.
            voice.close();
            voice.join(5000);
            f.stop();
        }
    }
}
