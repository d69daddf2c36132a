/*
 * Captures playback audio from the shared MediaProjection as 16-bit stereo PCM at 44100 Hz,
 * encodes it with AndroidMirrorAACEncoder, and sends each encoded frame as a UDP packet with a
 * 12-byte header to the address and port given at construction. Two MediaThread subclasses split
 * the work. The recorder thread fills mAudioQuene with 1920-byte frames, and the encoder thread
 * drains it, encodes and sends. The queue is their hand-off point. start() and stop() create and
 * tear down the threads, and the recorder reads the projection from AndroidMirrorDisPlayManager
 * when it begins work.
 */
package com.belnenex.mirror;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import com.belnenex.mirror.bean.MediaFrame;
import com.belnenex.mirror.bean.MediaQuene;
import com.belnenex.mirror.bean.MediaThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class AndroidMirrorAudioEncoder {
    private final String TAG = "belnenex";
    private AudioRecoderThread mAudioRecoderThread;
    /**
     * When a put brings the queue to 40 frames, the recorder clears it entirely. At about 10.9 ms
     * per frame, that caps the backlog near 435 ms of audio.
     */
    private final int AUDIO_QUENE_SIZE = 40;
    private MediaQuene mAudioQuene = new MediaQuene(AUDIO_QUENE_SIZE);;
    private AudioEncoderThread mAudioEncoderThread;

    private String mReceiverAddress;
    private int mPort;

    /**
     * The address goes through InetAddress.getByName in the encoder thread, so it may be a
     * hostname or a literal. A lookup failure ends that thread through its catch.
     */
    public AndroidMirrorAudioEncoder(String address, int port) {
        mReceiverAddress = address;
        mPort = port;
    }

    /**
     * Each thread is created only if it is not already running, so repeated calls do not start
     * duplicates. Playback capture needs Android 10, so before it no recorder thread starts.
     */
    public void start() {
        if (mAudioRecoderThread == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mAudioRecoderThread = new AudioRecoderThread();
            mAudioRecoderThread.startWork();
        }

        if (mAudioEncoderThread == null) {
            mAudioEncoderThread = new AudioEncoderThread();
            mAudioEncoderThread.startWork();
        }
    }

    /**
     * Each reference is set to null after stopWork, so a later start() builds fresh threads.
     */
    public void stop() {
        if (mAudioRecoderThread != null) {
            mAudioRecoderThread.stopWork();
            mAudioRecoderThread = null;
        }

        if (mAudioEncoderThread != null) {
            mAudioEncoderThread.stopWork();
            mAudioEncoderThread = null;
        }
    }

    private final int sampleRate = 44100;
    private final int channel = AudioFormat.CHANNEL_IN_STEREO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * 1920 bytes is 480 stereo 16-bit samples, which is about 10.9 ms at 44100 Hz.
     */
    private final int frameSize = 1920;

    // Audio
    public class AudioRecoderThread extends MediaThread {
        /**
         * Builds an AudioRecord that captures only media-usage playback, then reads fixed frames
         * into the queue while isReady() holds.
         */
        @Override
        protected void doWork() {
            Log.d(TAG, "AudioRecoderThread start");
            MediaProjection mediaProjection = AndroidMirrorDisPlayManager.getInstance().getMediaProjection();

            final AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .build();

            // This call uses the int field audioFormat, because the local AudioFormat declared
            // just below shadows that field only from its own declaration on.
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    channel,
                    audioFormat);

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channel)
                    .build();

            AudioRecord audioRecord = null;
            // start() creates this thread only on Android 10 or later, so this branch always runs
            // and audioRecord is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioRecord = new AudioRecord.Builder()
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(minBufferSize)
                        .setAudioPlaybackCaptureConfig(config)
                        .build();
            }

            // The same array is reused for every frame read.
            byte[] readData = new byte[frameSize];
            try {
                audioRecord.startRecording();
                // The throw jumps to the catch, and the finally still stops and releases the
                // recorder.
                if (audioRecord.getRecordingState() != audioRecord.RECORDSTATE_RECORDING) {
                    Log.d(TAG, "AudioRecord instance failed to start recording");
                    throw new IllegalStateException("AudioRecord instance failed to start recording");
                }

                int ret = 0;
                while (isReady()) {
                    ret = audioRecord.read(readData, 0, frameSize);
                    // A short first read is topped up from offset ret. For example, a first read
                    // of 1000 asks for 920 more at offset 1000. The frame is queued at the full
                    // 1920 bytes either way.
                    if (ret != readData.length) {
                        int recordRet = audioRecord.read(readData, ret, (frameSize - ret));
                        if ((frameSize - ret) != recordRet) {
                            Log.e(TAG,"There's a bit of a carton in the voice");
                        }
                    }
                    MediaFrame mediaFrame = new MediaFrame(readData, readData.length, 0, 0, false);
                    mAudioQuene.putMediaFrame(mediaFrame);
                    if (mAudioQuene.size() >= AUDIO_QUENE_SIZE) {
                        mAudioQuene.clear();
                        Log.e(TAG, "the quene is full, drop some frames.");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This also runs after the loop ends normally, when isReady() turns false.
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
            Log.d(TAG, "AudioRecoderThread exit");
        }
    }
    /**
     * Takes frames from the queue, encodes each one, and sends it with a sequence number that
     * increases per packet.
     */
    public class AudioEncoderThread extends MediaThread {
        @Override
        protected void doWork() {
            Log.d(TAG,"AudioEncoderThread start.");
            AndroidMirrorAACEncoder encoder = new AndroidMirrorAACEncoder();
            byte[] outBuf = new byte[4096];
            int ret = 0;
            int sn = 0;

            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                // The name is resolved once, before the loop starts.
                InetAddress address = InetAddress.getByName(mReceiverAddress);
                while (isReady()) {
                    // A null result, meaning no frame was taken, is skipped, so the loop rechecks
                    // isReady() about every 50 ms when the queue is idle.
                    MediaFrame mediaFrame = mAudioQuene.takeFrame(50);
                    if (mediaFrame != null) {
                        // ret is the encoded byte count in outBuf and becomes the payload length.
                        ret = encoder.EncodeFrame(mediaFrame.getData(), mediaFrame.getDataLen(), outBuf);
                        sendAudioData(socket, address, mPort, outBuf, ret, sn, (int)mediaFrame.getPts());
                        // sn runs from 0 up to 65535 and then restarts, as the packet header holds
                        // 16 bits.
                        if (sn >= 65535) {
                            sn = 0;
                        } else {
                            sn++;
                        }
                    }
                }
                } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after the loop ends or after an exception, so the encoder is always
            // finalized and the socket closed.
            encoder.finalize();
            if (socket != null) {
                socket.close();
            }
            Log.d(TAG,"AudioEncoderThread exit.");
        }
    }

    /**
     * Bytes 2-3 hold sn big-endian (sn 300 gives 0x01, 0x2C), bytes 4-7 hold pts big-endian, byte
     * 8 is 1 with bytes 9-11 left zero, and the payload starts at 12. A dataLen above 1012 makes
     * arraycopy throw; the catch drops that packet. A port of 0 or less sends nothing.
     */
    private void sendAudioData(DatagramSocket socket, InetAddress address, int port, byte[] data, int dataLen, int sn, int pts) {
        try {
            byte[] buffer = new byte[1024];
            if (port > 0) {
                buffer[0] = (byte)0x80; //RTP Version 2
                buffer[1] = (byte)0x60; //Payload type
                buffer[2] = (byte)(sn >> 8);
                buffer[3] = (byte)(sn & 0xFF);
                buffer[4] = (byte)(pts >> 24);
                buffer[5] = (byte)(pts >> 16);
                buffer[6] = (byte)(pts >> 8);
                buffer[7] = (byte)(pts >> 0);
                buffer[8] = (byte)(1);
                System.arraycopy(data, 0, buffer, 12, dataLen);
                DatagramPacket packet = new DatagramPacket(buffer, dataLen + 12, address, port);
                socket.send(packet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the raw bytes to a fixed file on each call, creating the file first if it is absent.
     */
    private void dumpHexFile(byte[] data, int size) {
        FileOutputStream fos = null;

        try {
            File file = new File("/sdcard/dump.pcm");
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream("/sdcard/dump.pcm", true);
            fos.write(data, 0 , size);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the stack trace of e and of each cause in its chain into one string and logs it as
     * a single error entry.
     */
    private void printException(Throwable e) { final StringWriter sw = new StringWriter(); final PrintWriter pw = new PrintWriter(sw); e.printStackTrace(pw); Throwable t = e.getCause(); while (t != null) { t.printStackTrace(pw); t = t.getCause(); } final String stacktrace = sw.toString(); Log.e(TAG, stacktrace); }
}
