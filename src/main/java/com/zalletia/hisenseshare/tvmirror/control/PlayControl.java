/*
 * Receives the TV's screen as a TCP stream of H.264 packets and draws it on a Surface through a
 * MediaCodec decoder, alongside a listener for the TV's RTSP connections. The single instance must
 * get init before start, because the RTSP thread, sendBroadcast and decoder setup all read the
 * Application. start binds two server sockets and runs one accept thread for each, and stop closes
 * them, which makes those threads exit. Decoder state, the Surface and the saved SPS/PPS are
 * shared between the video thread and callers of registerSurface and stop, and these methods take
 * the object's lock for that reason.
 */
package com.zalletia.hisenseshare.tvmirror.control;

import android.app.Application;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.belnenex.mirror.AndroidMirrorConstants;
import com.zalletia.hisenseshare.tvmirror.airtune.RTSPResponder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the TV's screen on the phone. Between start() and stop() it listens on two free TCP
 * ports, which "TVMirrorStart" tells the TV:
 * - getRtspVideoPort(): the TV's RTSP session, one RTSPResponder per connection. A responder that
 *   hears nothing for a while has sendBroadcast() send "com.belnenex.tvmirror.ACTION_TIMEOUT".
 * - getVideoMirrorPort(): the H.264 stream, in the packets the phone itself sends when it mirrors
 *   to the TV: a 4-byte big-endian type (HEADER_TYPE_SPS_PPS 0x100 or HEADER_TYPE_RAW_H264
 *   0x101), a 4-byte big-endian payload length, then Annex-B H.264 with start codes.
 * An SPS/PPS packet (re)starts a MediaCodec decoder that draws onto the registered Surface; frames
 * are dropped while no Surface is registered.
 */
public class PlayControl {
    private static final String TAG = "PlayControl";
    /**
     * Created lazily by getInstance, under the class lock, so two callers cannot end up with two
     * instances.
     */
    private static PlayControl instance;

    /**
     * Null until init; sendBroadcast fails without it, and decode only logs the failure and drops
     * the decoder.
     */
    private Application mApp;
    private ServerSocket mRtspServer;
    private ServerSocket mVideoServer;
    /**
     * The video connection currently being read; stop closes it so that receive's blocking read
     * ends.
     */
    private Socket mVideoSocket;
    /**
     * Guarded by this object's lock, because the RTSP thread adds to it while stop clears it.
     */
    private final List<RTSPResponder> mResponders = new ArrayList<RTSPResponder>();
    private Surface mSurface;
    /**
     * Null until both a Surface and an SPS/PPS packet exist; released on each new SPS/PPS packet,
     * on a Surface change, on a decode failure and on stop.
     */
    private MediaCodec mDecoder;
    /**
     * The last SPS/PPS payload, kept so that each rebuilt decoder gets its config first.
     */
    private byte[] mSpsPps;

    public static synchronized PlayControl getInstance() {
        if (instance == null) {
            instance = new PlayControl();
        }
        return instance;
    }

    public void init(Application app) {
        mApp = app;
    }

    /**
     * The ports are the system's choice at start(), -1 while not listening.
     */
    public synchronized int getVideoMirrorPort() {
        return mVideoServer == null ? -1 : mVideoServer.getLocalPort();
    }

    public synchronized int getRtspVideoPort() {
        return mRtspServer == null ? -1 : mRtspServer.getLocalPort();
    }

    public void sendBroadcast(String action) {
        mApp.sendBroadcast(new Intent(action));
    }

    public synchronized void start() {
        // Already listening: a second start would open a second pair of ports, so it does nothing.
        if (mRtspServer != null) {
            return;
        }
        try {
            mRtspServer = listen();
            mVideoServer = listen();
        } catch (IOException e) {
            Log.e(TAG, "cannot listen: " + e);
            // stop closes whichever socket did get bound and leaves both fields null, so a later
            // start can try again.
            stop();
            return;
        }
        // The threads hold their own references, so after stop nulls the fields their blocked
        // accept still fails on the closed socket and the loop ends.
        final ServerSocket rtspServer = mRtspServer;
        final ServerSocket videoServer = mVideoServer;
        new Thread("TVMirrorRtsp") {
            @Override
            public void run() {
                try {
                    while (true) {
                        RTSPResponder responder = new RTSPResponder(rtspServer.accept(), mApp);
                        synchronized (PlayControl.this) {
                            // Added under the lock so that a stop running at the same time either
                            // sees and clears this responder or has already cleared the list.
                            mResponders.add(responder);
                        }
                        responder.start();
                    }
                } catch (IOException e) {
                    Log.d(TAG, "rtsp server closed");
                }
            }
        }.start();
        new Thread("TVMirrorVideo") {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = videoServer.accept();
                        synchronized (PlayControl.this) {
                            mVideoSocket = socket;
                        }
                        // Only one video connection is served at a time: receive returns when that
                        // stream ends, and then the next accept runs.
                        receive(socket);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "video server closed");
                }
            }
        }.start();
    }

    /**
     * Can also be called when nothing was started, because close skips null. Clearing mSpsPps
     * means a new stream cannot draw anything until it sends its own SPS/PPS.
     */
    public synchronized void stop() {
        close(mRtspServer);
        close(mVideoServer);
        close(mVideoSocket);
        mRtspServer = null;
        mVideoServer = null;
        mVideoSocket = null;
        for (RTSPResponder responder : mResponders) {
            responder.clear();
        }
        mResponders.clear();
        releaseDecoder();
        mSpsPps = null;
    }

    public synchronized void registerSurface(Surface surface) {
        mSurface = surface;
        // A MediaCodec is bound to the Surface it was configured with, so the decoder is dropped
        // and rebuilt on the next packet from mSpsPps. A null Surface drops frames until another
        // Surface is registered.
        releaseDecoder();
    }

    private ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket();
        // Port 0 lets the system pick any free port; the getters report the one it picked.
        server.bind(new InetSocketAddress(0));
        return server;
    }

    private void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads packets until the TV closes the stream.
     */
    private void receive(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // Bytes 00 00 01 01 00 00 00 0A give type 0x101 (raw H.264) and a payload of 10
                // bytes. At the end of the stream readInt throws EOFException, which ends the
                // loop.
                int type = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                decode(type, data);
            }
        } catch (IOException e) {
            Log.d(TAG, "video stream ended");
        } finally {
            close(socket);
        }
    }

    private synchronized void decode(int type, byte[] data) {
        try {
            // A new SPS/PPS can carry new stream parameters, so the old decoder is released and a
            // new one is built from it just below.
            if (type == AndroidMirrorConstants.HEADER_TYPE_SPS_PPS) {
                mSpsPps = data;
                releaseDecoder();
            }
            if (mDecoder == null) {
                // A raw frame that arrives before any SPS/PPS, or while no Surface is registered,
                // is dropped.
                if (mSurface == null || mSpsPps == null) {
                    return;
                }
                DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
                // Width is the display's longer side and height its shorter one: a 1080x2340
                // portrait screen gives a 2340x1080 format.
                MediaFormat format = MediaFormat.createVideoFormat(AndroidMirrorConstants.VIDEO_FORMAT,
                        Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels));
                mDecoder = MediaCodec.createDecoderByType(AndroidMirrorConstants.VIDEO_FORMAT);
                mDecoder.configure(format, mSurface, null, 0);
                mDecoder.start();
                // The config goes in flagged as codec config, before any frame data.
                queue(mSpsPps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            // An SPS/PPS packet is queued only as config, never again as a frame.
            if (type == AndroidMirrorConstants.HEADER_TYPE_RAW_H264) {
                queue(data, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index;
            // A timeout of 0 drains the outputs that are ready without waiting; negative indexes
            // other than TRY_AGAIN_LATER report format or buffer changes and are skipped.
            while ((index = mDecoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index >= 0) {
                    // true renders the frame onto the Surface as it is released.
                    mDecoder.releaseOutputBuffer(index, true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "decode failed: " + e);
            // The next packet rebuilds the decoder, provided a Surface and an SPS/PPS are still
            // set.
            releaseDecoder();
        }
    }

    private void queue(byte[] data, int flags) {
        // Waits up to 10000 microseconds (10 ms) for a free input buffer.
        int index = mDecoder.dequeueInputBuffer(10000);
        if (index < 0) {
            Log.d(TAG, "decoder busy, frame dropped");
            return;
        }
        ByteBuffer input = mDecoder.getInputBuffer(index);
        input.clear();
        input.put(data);
        // The presentation time is the arrival time in microseconds, so each frame is shown once
        // it is decoded.
        mDecoder.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
    }

    private void releaseDecoder() {
        if (mDecoder != null) {
            try {
                mDecoder.stop();
            } catch (IllegalStateException e) {
                // The stop failure is only logged, so that release still runs and the field is
                // still cleared.
                e.printStackTrace();
            }
            mDecoder.release();
            mDecoder = null;
        }
    }
}
