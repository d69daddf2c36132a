package com.belnenex.mirror;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.zalletia.hisenseshare.tvmirror.airtune.RTSPPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mirrors the phone's screen to the TV. startMirror(ip) runs one session on its own thread:
 * 1. TCP to ip:MIRROR_RTSP_PORT. Text requests, each answered with "RTSP/1.0 200 <reason>",
 *    header lines and a blank line (a Content-Length body is skipped):
 *      "OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n"
 *      "SETUP rtsp://<ip>/mirror RTSP/1.0\r\nCSeq: 2\r\n\r\n"
 *    If the SETUP reply has a header "Transport: ...;server_port=<n>", playback audio goes to UDP
 *    ip:n as MirrorAudioEncoderAboveQ packets (Android 10 and later); otherwise no audio is sent.
 * 2. TCP to ip:MIRROR_STAREAM_H264_PORT. Each packet is a 4-byte big-endian type
 *    (HEADER_TYPE_SPS_PPS or HEADER_TYPE_RAW_H264), a 4-byte big-endian payload length, then the
 *    payload: Annex-B H.264 with start codes. First the SPS/PPS, then one access unit per packet.
 *    The screen comes from a VirtualDisplay of the shared MediaProjection, encoded by MediaCodec.
 * 3. While streaming, "OPTIONS * RTSP/1.0\r\nCSeq: <n>\r\n\r\n" every 2 s; a missing reply
 *    (3 s) ends the session.
 * 4. stopMirror() sends "TEARDOWN rtsp://<ip>/mirror RTSP/1.0\r\nCSeq: <n>\r\n\r\n" (no reply
 *    awaited) and closes both connections.
 * The listener gets STATUS_MIRROR_SUCCESS once the stream runs, or the STATUS_ERROR_* of the step
 * that failed; nothing after stopMirror().
 */
public class AndroidMirrorRtspClient {
    private static final String TAG = "MirrorRtspClient";
    private static final int KEEP_ALIVE_MS = 2000;

    private final Context mContext;
    private AndroidMirrorStatusListener mListener;
    private volatile MirrorSession mSession;
    /**
     * Kept across sessions: from Android 14 a projection may create only one virtual display.
     */
    private VirtualDisplay mVirtualDisplay;
    private MediaProjection mDisplayProjection;

    public AndroidMirrorRtspClient(Context context) {
        mContext = context;
    }

    public void setMirrorStatusListener(AndroidMirrorStatusListener listener) {
        mListener = listener;
    }

    /**
     * Returns at once; the session runs and reports on its own thread.
     */
    public void startMirror(String ip) {
        stopMirror();
        mSession = new MirrorSession(ip);
        mSession.start();
    }

    /**
     * Safe at any time and more than once. Waits up to 2 s for the session to end.
     */
    public void stopMirror() {
        MirrorSession session = mSession;
        mSession = null;
        if (session != null) {
            session.finish();
        }
    }

    private synchronized void attachDisplay(Surface surface, int width, int height, int dpi) {
        MediaProjection projection = AndroidMirrorDisPlayManager.getInstance().getMediaProjection();
        if (mVirtualDisplay != null && mDisplayProjection != projection) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mVirtualDisplay == null) {
            mVirtualDisplay = projection.createVirtualDisplay("belnenex-mirror", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            mDisplayProjection = projection;
        } else {
            mVirtualDisplay.resize(width, height, dpi);
            mVirtualDisplay.setSurface(surface);
        }
    }

    private synchronized void detachDisplay(Surface surface) {
        if (mVirtualDisplay != null && mVirtualDisplay.getSurface() == surface) {
            mVirtualDisplay.setSurface(null);
        }
    }

    private class MirrorSession extends Thread {
        private final String mIp;
        private volatile boolean mRunning = true;
        private final Socket mRtsp = new Socket();
        private int mCSeq = 0;

        MirrorSession(String ip) {
            super("MirrorRtspSession");
            mIp = ip;
        }

        void finish() {
            mRunning = false;
            try {
                join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isAlive()) {
                closeRtsp();
            }
        }

        @Override
        public void run() {
            int status = AndroidMirrorConstants.STATUS_ERROR_RTSP_CONNECT;
            MirrorSocket stream = null;
            MediaCodec encoder = null;
            Surface surface = null;
            MirrorAudioEncoderAboveQ audio = null;
            try {
                mRtsp.connect(new InetSocketAddress(mIp, AndroidMirrorConstants.MIRROR_RTSP_PORT), 5000);
                mRtsp.setSoTimeout(3000);
                status = AndroidMirrorConstants.STATUS_ERROR_RTSP_OPTIONS;
                request("OPTIONS *");
                status = AndroidMirrorConstants.STATUS_ERROR_RTSP_SETUP;
                String transport = request("SETUP rtsp://" + mIp + "/mirror").valueOfHeader("Transport");

                status = AndroidMirrorConstants.STATUS_ERROR_STREAM_H264_CONNECT;
                stream = new MirrorSocket(mIp, AndroidMirrorConstants.MIRROR_STAREAM_H264_PORT);
                if (!mRunning || !stream.connect()) {
                    throw new IOException("stream connection failed");
                }

                status = AndroidMirrorConstants.STATUS_ERROR_STREAM_H264;
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
                int longSide = Math.max(dm.widthPixels, dm.heightPixels);
                int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
                // At most 1920x1080 (what H.264 encoders take at level 4.1), in multiples of 16.
                float scale = Math.min(1f, Math.min(1920f / longSide, 1080f / shortSide));
                longSide = (int) (longSide * scale) / 16 * 16;
                shortSide = (int) (shortSide * scale) / 16 * 16;
                int width = AndroidMirrorConstants.VIDEO_PORTAINT ? shortSide : longSide;
                int height = AndroidMirrorConstants.VIDEO_PORTAINT ? longSide : shortSide;

                MediaFormat format = MediaFormat.createVideoFormat(AndroidMirrorConstants.VIDEO_FORMAT, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, AndroidMirrorConstants.VIDEO_BITRATE);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, AndroidMirrorConstants.VIDEO_FRAME_PER_SECOND);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, AndroidMirrorConstants.VIDEO_I_FRAME_INTERVAL);
                encoder = MediaCodec.createEncoderByType(AndroidMirrorConstants.VIDEO_FORMAT);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                surface = encoder.createInputSurface();
                encoder.start();
                attachDisplay(surface, width, height, dm.densityDpi);

                Matcher audioPort = Pattern.compile("server_port=(\\d+)").matcher(transport == null ? "" : transport);
                if (audioPort.find() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    audio = new MirrorAudioEncoderAboveQ(mIp, Integer.parseInt(audioPort.group(1)));
                    audio.start();
                }

                report(AndroidMirrorConstants.STATUS_MIRROR_SUCCESS);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long lastKeepAlive = System.currentTimeMillis();
                while (mRunning) {
                    int index = encoder.dequeueOutputBuffer(info, 10000);
                    if (index >= 0) {
                        int type = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                                ? AndroidMirrorConstants.HEADER_TYPE_SPS_PPS : AndroidMirrorConstants.HEADER_TYPE_RAW_H264;
                        byte[] packet = new byte[8 + info.size];
                        ByteBuffer output = encoder.getOutputBuffer(index);
                        output.position(info.offset);
                        output.get(packet, 8, info.size);
                        ByteBuffer.wrap(packet).putInt(type).putInt(info.size);
                        encoder.releaseOutputBuffer(index, false);
                        if (!stream.sendData(packet, packet.length)) {
                            throw new IOException("stream send failed");
                        }
                    }
                    if (System.currentTimeMillis() - lastKeepAlive >= KEEP_ALIVE_MS) {
                        status = AndroidMirrorConstants.STATUS_ERROR_RTSP_TIMEOUT;
                        request("OPTIONS *");
                        status = AndroidMirrorConstants.STATUS_ERROR_STREAM_H264;
                        lastKeepAlive = System.currentTimeMillis();
                    }
                }
                send("TEARDOWN rtsp://" + mIp + "/mirror");
            } catch (Exception e) {
                Log.d(TAG, "session ended with " + status + ": " + e);
                if (mRunning) {
                    report(status);
                }
            } finally {
                if (audio != null) {
                    audio.stop();
                }
                if (surface != null) {
                    detachDisplay(surface);
                }
                if (encoder != null) {
                    try {
                        encoder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    encoder.release();
                }
                if (surface != null) {
                    surface.release();
                }
                if (stream != null) {
                    stream.disconnect();
                }
                closeRtsp();
            }
        }

        private void report(int status) {
            if (mListener != null) {
                mListener.onStatusCode(status);
            }
        }

        private void send(String requestLine) throws IOException {
            OutputStream os = mRtsp.getOutputStream();
            os.write((requestLine + " RTSP/1.0\r\nCSeq: " + (++mCSeq) + "\r\n\r\n").getBytes());
            os.flush();
        }

        /**
         * Sends one request and reads its reply; throws unless the status is 200. The reply's
         * first line parses as req "RTSP/1.0" and directory = the status code.
         */
        private RTSPPacket request(String requestLine) throws IOException {
            send(requestLine);
            InputStream in = mRtsp.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("RTSP connection closed");
                }
                head.append((char) b);
            }
            RTSPPacket reply = new RTSPPacket(head.toString());
            reply.readContent(in);
            if (!"200".equals(reply.getDirectory())) {
                throw new IOException("RTSP reply " + reply.getDirectory() + " to " + requestLine);
            }
            return reply;
        }

        private void closeRtsp() {
            try {
                mRtsp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
