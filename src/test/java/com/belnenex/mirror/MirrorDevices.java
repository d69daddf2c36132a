package com.belnenex.mirror;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.audiopolicy.AudioPolicy;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaCodec;

import tvstub.H264;

/** The parts of the phone that Robolectric leaves out and mirroring needs. */
public class MirrorDevices {

    /**
     * The screen behind an encoder's input surface. Robolectric's MediaCodec has none, so this
     * one hands out a Surface and, while the codec runs, puts what the screen yields through the
     * codec, 20 frames a second: first the codec config (SPS/PPS), then a key frame, then frames
     * that repeat it (written by the TV stand-in's H.264 writer, 256x144).
     */
    @Implements(MediaCodec.class)
    public static class Screen extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;
        private volatile boolean running;

        @Implementation
        protected Surface createInputSurface() {
            running = true;
            new Thread("screen") {
                @Override
                public void run() {
                    for (int i = 0; running; i++) {
                        try {
                            int index = codec.dequeueInputBuffer(10000);
                            if (index < 0) {
                                i--;
                                continue;
                            }
                            byte[] frame = i == 0 ? H264.spsPps(16, 9)
                                    : i == 1 ? H264.keyFrame(16, 9, 0, 120, 100, 150) : H264.repeatFrame(16, 9, i - 1);
                            ByteBuffer input = codec.getInputBuffer(index);
                            input.clear();
                            input.put(frame);
                            codec.queueInputBuffer(index, 0, frame.length, i * 50000L, i == 0
                                    ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : i == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            Thread.sleep(50);
                        } catch (RuntimeException | InterruptedException e) {
                            return; // the codec is gone
                        }
                    }
                }
            }.start();
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void native_stop() {
            running = false;
        }

        @Implementation
        protected void native_release() {
            running = false;
        }
    }

    /**
     * What a playback capture records: 10 ms of a tone at a time. Robolectric's own AudioRecord
     * gives stereo a minimum buffer that is not a whole number of frames, which AudioRecord then
     * refuses; a device's is always whole frames.
     */
    @Implements(AudioRecord.class)
    public static class Playback {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int encoding) {
            return channels * 2 * (sampleRate / 4);
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return 0;
            }
            for (int i = 0; i < size; i++) {
                data[offset + i] = (byte) (64 * Math.sin(i / 8.0));
            }
            return size;
        }
    }

    /** The audio service's side of a playback capture: it takes the capture's audio policy. */
    @Implements(AudioManager.class)
    public static class PlaybackCapture extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("playback-capture-" + System.identityHashCode(policy));
            return AudioManager.SUCCESS;
        }
    }
}
