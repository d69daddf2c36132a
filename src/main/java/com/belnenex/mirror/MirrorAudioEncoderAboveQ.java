/*
 * Captures playback audio tagged as media through the shared MediaProjection, encodes it and sends
 * each encoded frame to a receiver over UDP. start() launches two MediaThread workers that share
 * only mAudioQuene. The recorder thread pushes fixed 1920-byte PCM frames into it. The encoder
 * thread pulls them with a 10 ms timeout, encodes each one and hands the result to sendAudioData,
 * which adds a 12-byte header. Workers are created only when their field is null, so a second
 * start() while running adds no threads, and stop() stops the recorder before the encoder.
 */
package com.belnenex.mirror;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.os.Build;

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
import java.util.List;

class MirrorAudioEncoderAboveQ {
    private final String TAG = "AudioEncoderQ";

    /**
     * Bound of the PCM hand-off queue; the recorder clears the whole queue once it reaches this
     * size, so the encoder never falls more than 20 frames (200 ms at 48000 Hz) behind capture.
     */
    private final int AUDIO_QUENE_SIZE = 20;
    private MediaQuene mAudioQuene = new MediaQuene(AUDIO_QUENE_SIZE);
    private AudioRecoderThread mAudioRecoderThread;
    private AudioEncoderThread mAudioEncoderThread;

    private String mReceiverAddress;
    private int mPort;


    private int sampleRate = 44100;
    private final int channel = AudioFormat.CHANNEL_IN_STEREO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Bytes per captured frame: 16-bit stereo takes 4 bytes per sample frame, so 1920 bytes hold
     * 480 sample frames, which is 10 ms at 48000 Hz or about 10.9 ms at 44100 Hz.
     */
    private final int frameSize = 1920;

    private String INFINIX_BRAND="infinix";

    public MirrorAudioEncoderAboveQ(String ipAddr, int port) {
        mReceiverAddress = ipAddr;
        mPort = port;

        // The rate becomes 48000 when the device model contains the brand string, or on Android Q
        // and later when any fingerprinted partition does; every other device keeps 44100.
        if(Build.MODEL.toLowerCase().contains(INFINIX_BRAND) || Build.MODEL.toLowerCase().contains(INFINIX_BRAND)){
            sampleRate = 48000;
        }else if(sampleRate != 48000 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<Build.Partition> partition_lists = Build.getFingerprintedPartitions();
            for (Build.Partition p : partition_lists) {
                if (p.getFingerprint().toLowerCase().contains(INFINIX_BRAND)) {
                    sampleRate = 48000;
                    break;
                }
            }
        }

        android.util.Log.d("belnenex", "Android AudioEncoder init");
    }

    /**
     * Each startWork() returns only once its thread has marked itself ready, so both workers are
     * running when start() returns.
     */
    public void start() {
        if (mAudioRecoderThread == null) {
            mAudioRecoderThread = new AudioRecoderThread();
            mAudioRecoderThread.startWork();
        }
        if (mAudioEncoderThread == null) {
            mAudioEncoderThread = new AudioEncoderThread();
            mAudioEncoderThread.startWork();
        }
    }

    /**
     * Both fields are reset to null so a later start() builds fresh threads; stopWork() interrupts
     * each worker and waits up to 2 s for it to end.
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

    public class AudioRecoderThread extends MediaThread {
        @Override
        protected void doWork() {
            android.util.Log.d(TAG, "AudioRecoderThread start");
            //设置音频采集参数
            android.media.AudioRecord recorder = null;
            // The minimum buffer size reported for this rate and format is used as the recorder's
            // internal buffer size.
            int minBufferSize = android.media.AudioRecord.getMinBufferSize(sampleRate, channel, audioFormat);
            MediaProjection mediaProjection;
            AudioPlaybackCaptureConfiguration audioPlaybackCaptureConfiguration = null;
            mediaProjection = AndroidMirrorDisPlayManager.getInstance().getMediaProjection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                audioPlaybackCaptureConfiguration = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection).addMatchingUsage(AudioAttributes.USAGE_MEDIA).build();
            }
            AudioFormat audioFormat_ = new android.media.AudioFormat.Builder()
                    .setEncoding(audioFormat)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channel)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                recorder =
                        new android.media.AudioRecord.Builder()
                                .setAudioFormat(audioFormat_)
                                .setBufferSizeInBytes(minBufferSize)
                                .setAudioPlaybackCaptureConfig(audioPlaybackCaptureConfiguration)
                                .build();
            }
            // Any failure in here, including the not-recording check, lands in the catch, and the
            // finally stops and releases the recorder. Because MediaThread.run calls doWork()
            // again while still ready, capture then restarts with a new recorder.
            try {
                // 开始采集
                recorder.startRecording();
                if (recorder.getRecordingState() != android.media.AudioRecord.RECORDSTATE_RECORDING) {
                    android.util.Log.d(TAG, "AudioRecord instance failed to start recording");
                    throw new IllegalStateException("AudioRecord instance failed to start recording");
                }
                byte[] inputBuffer = new byte[frameSize];
                while (isReady()) {

                    // A read may return fewer bytes than asked. A second read then fills the frame
                    // from where the first stopped, for example 1000 bytes followed by 920. If the
                    // frame is still short, it is only logged, and the frame is queued anyway with
                    // older bytes in the gap.
                    int fillbyte = recorder.read(inputBuffer, 0, frameSize);
                    if (fillbyte != frameSize) {
                        // short read: try to fill the rest of the frame
                        int diffbytes = frameSize - fillbyte;
                        if (diffbytes != recorder.read(inputBuffer,fillbyte,diffbytes)) {
                            android.util.Log.e(TAG, "There's a bit of a carton in the voice");
                        }
                    }

                    // MediaFrame copies the buffer, so inputBuffer can be reused for the next
                    // read; pts is always 0 here, which makes the header timestamp zero in every
                    // packet.
                    MediaFrame frame = new MediaFrame(inputBuffer, inputBuffer.length, 0, 0, false);
                    mAudioQuene.putMediaFrame(frame);
                    // Clearing at the bound keeps the queue below capacity before each put, so the
                    // producer does not block; audio gaps are accepted in exchange for low
                    // latency.
                    if (mAudioQuene.size() >= AUDIO_QUENE_SIZE) {
                        mAudioQuene.clear();
                        android.util.Log.e(TAG, "the quene is full, drop some frames.");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            }
            android.util.Log.d(TAG, "AudioRecoderThread exit");
        }
    }

    private void dumpHexFile(byte[] buf, int dataLen) {
        FileOutputStream out = null;
        try {
            File file = new File("/sdcard/dump.pcm");
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new FileOutputStream("/sdcard/dump.pcm", true);
            out.write(buf,0,dataLen);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public class AudioEncoderThread extends MediaThread {
        @Override
        protected void doWork() {
            android.util.Log.d(TAG, "AudioEncoderThread start.");
            //初始化编码器
            AndroidMirrorAACEncoder audioCodec = new AndroidMirrorAACEncoder();
            // Holds one encoded frame; the value EncodeFrame returns is used as the number of
            // valid bytes in it.
            int MAX_DATASIZE = 4096;
            byte[] outputBuffer = new byte[MAX_DATASIZE];

            int sequence_number = 0;

            DatagramSocket socket = null;
            try {
                InetAddress receiverAddress;

                socket = new DatagramSocket();
                //获取远端接收器IP地址
                receiverAddress = InetAddress.getByName(mReceiverAddress);

                while (isReady()) {
                    // The 10 ms timeout returns null when nothing arrives, so the loop rechecks
                    // isReady() instead of waiting indefinitely after stop.
                    MediaFrame frame = mAudioQuene.takeFrame(10);
                    if (frame != null) {
                        int encodeSize = audioCodec.EncodeFrame(frame.getData(), frame.getDataLen(), outputBuffer);
                        sendAudioData(socket, receiverAddress, mPort, outputBuffer, encodeSize, sequence_number, (int) frame.getPts());

                        // Only the low 16 bits go on the wire, so the counter goes back to 0
                        // after 65535.
                        if ((++sequence_number) >= 65536) {
                            sequence_number = 0;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            audioCodec.finalize();
            if (socket != null) {
                socket.close();
            }

            android.util.Log.d(TAG, "AudioEncoderThread exit.");
        }
    }

    /**
     * A packet is built only for a positive port. It starts with two fixed bytes, then the 16-bit
     * sequence big-endian at bytes 2-3, then pts big-endian at bytes 4-7. Byte 8 is set to 1,
     * bytes 9-11 stay zero and the encoded data starts at byte 12.
     */
    private void sendAudioData(DatagramSocket socket, InetAddress targetAddr, int targetPort, byte[] data, int dataLen, int seq, int pts) {
        try {
            byte[] audio_buf = new byte[1024];

            if (targetPort > 0) {
                audio_buf[0] = (byte) (0x80);
                audio_buf[1] = (byte) (0x60);
                // For example, seq 300 (0x012C) gives byte 2 = 0x01 and byte 3 = 0x2C.
                audio_buf[2] = (byte) (seq >> 8);
                audio_buf[3] = (byte) (seq & 0x0FF);
                audio_buf[4] = (byte) (pts >> 24);
                audio_buf[5] = (byte) (pts >> 16);
                audio_buf[6] = (byte) (pts >> 8);
                audio_buf[7] = (byte) (pts >> 0);
                audio_buf[8] = 0x01;

                System.arraycopy(data, 0, audio_buf, 12, dataLen);

                // The datagram length is the payload length plus the 12 header bytes.
                DatagramPacket audiopkt = new DatagramPacket(audio_buf, dataLen + 12, targetAddr, targetPort);
                socket.send(audiopkt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers the stack trace and then each cause's trace into one string so they reach the log as
     * a single entry.
     */
    private void printException(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Throwable ex = e.getCause();
        while (ex != null) {
            ex.printStackTrace(pw);
            ex = ex.getCause();
        }
        android.util.Log.e("belnenex", sw.toString());
    }

}
