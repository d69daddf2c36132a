package com.belnenex.mirror;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Watches the TV's event connection while the phone mirrors: TCP to the TV's EVENT_PORT (the
 * eventPort the mirror RTSP setup names). The phone sends nothing. When the TV ends this phone's
 * mirroring (its user stops it, or another phone takes the screen over) it writes the line
 * "CUTOFF\r\n": the listener gets STATUS_MIRROR_USER_CUT_OFF and canReconnect() turns false.
 * Other lines are ignored; the TV closing the connection only ends the watch.
 */
public class AndroidMirrorPreemptionClient {
    private static final String TAG = "MirrorPreemption";
    public static final int EVENT_PORT = 51020;

    private final String mIp;
    private AndroidMirrorStatusListener mListener;
    private final Socket mSocket = new Socket();
    private final CountDownLatch mReady = new CountDownLatch(1);
    private volatile boolean mConnected = false;
    private volatile boolean mWatching = false;
    private volatile boolean mCutOff = false;

    public AndroidMirrorPreemptionClient(String ip) {
        mIp = ip;
    }

    public void setAndroidMirrorStatusListener(AndroidMirrorStatusListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        mWatching = true;
        new Thread("MirrorPreemption") {
            @Override
            public void run() {
                watch();
            }
        }.start();
    }

    private void watch() {
        try {
            mSocket.connect(new InetSocketAddress(mIp, EVENT_PORT), 3000);
            mConnected = true;
            mReady.countDown();
            BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if ("CUTOFF".equals(line.trim())) {
                    mCutOff = true;
                    if (mWatching && mListener != null) {
                        mListener.onStatusCode(AndroidMirrorConstants.STATUS_MIRROR_USER_CUT_OFF);
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "event connection ended: " + e.getMessage());
        } finally {
            mReady.countDown();
            stopWatch();
        }
    }

    /**
     * Waits at most timeoutMs for the event connection; true once it is up.
     */
    public boolean waitReady(int timeoutMs) {
        try {
            mReady.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mConnected;
    }

    public void stopWatch() {
        mWatching = false;
        try {
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * False once the TV has cut this phone off, so the service stops retrying.
     */
    public boolean canReconnect() {
        return !mCutOff;
    }
}
