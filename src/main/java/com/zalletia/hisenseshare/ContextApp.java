/*
 * Application-wide holder for the current connection to the receiving device. It keeps the socket,
 * target IP and ports, device name, feature string, opened file and casting flag. setSocket is the
 * main entry point. It closes any previous open socket, stores the new one, saves the IP and port
 * to the "settings" preferences, tunes the socket and starts or stops HeartBeatServer. renew
 * rebuilds a connection from the saved IP and port, and setSocket(Socket) reuses the in-memory
 * ones. startSetvice and stopService only toggle HeartBeatServer.isCheckACK.
 */
package com.zalletia.hisenseshare;

import android.content.Intent;

import com.zalletia.remotedebug.RemoteDebugApplication;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ContextApp extends RemoteDebugApplication {

    /**
     * Static, so every part of the process shares one connection, which is replaced only through
     * setSocket.
     */
    public static Socket mSocket;
    /**
     * Defaults to 8888 until setHttpPort changes it.
     */
    private int mHttpPort = 8888;
    private File fileOpened;
    private String mIp;
    private int mSocketPort;
    private int mSpeakerPort;
    /**
     * Starts empty rather than null, so callers can read it before any device is set.
     */
    private String mDeviceName = "";
    private String mFeatures;
    private Socket mHostSocket;
    // 表示是否处于投屏状态
    private boolean mCasting = false;

    public Socket getmHostSocket() {
        return mHostSocket;
    }

    public void setmHostSocket(Socket mHostSocket) {
        this.mHostSocket = mHostSocket;
    }

    public boolean isCasting() {
        return mCasting;
    }

    public void setCasting(boolean mCasting) {
        this.mCasting = mCasting;
    }

    public Socket getSocket() {
        return mSocket;
    }

    public void setSocket(Socket socket, String ip, String deviceName, int socketport) {
        this.mDeviceName = deviceName;
        setSocket(socket, ip, socketport);
    }

    public void setSocket(Socket socket, String ip, int socketport) {

        // Closes the streams and then the old socket before replacing it, so the previous
        // connection isn't left open. A failure here is only logged, and replacement continues.
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                mSocket.getInputStream().close();
                mSocket.getOutputStream().close();
                mSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Stored before the settings below, which act on mSocket and therefore on this new socket.
        ContextApp.mSocket = socket;
        this.mIp = ip;
        this.mSocketPort = socketport;
        // The IP and port are saved even when socket is null, so a later renew targets the last
        // address given.
        saveIP(ip);
        saveSocketPort(socketport);
        if (socket != null) {
            try {
                mSocket.setTcpNoDelay(true);
                // Without TCP_NODELAY small packets could be held back by Nagle's algorithm. The
                // 500 ms timeout makes blocking reads throw SocketTimeoutException instead of
                // waiting indefinitely.
                mSocket.setTrafficClass(0x14);
                mSocket.setSoTimeout(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A live socket starts the heartbeat service and null stops it, so clearing the connection
        // also stops the heartbeat.
        if (socket != null) {
            startService(new Intent(getApplicationContext(), HeartBeatServer.class));
        } else {
            stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
        }
    }

    public void startSetvice() {
        HeartBeatServer.isCheckACK = true;
    }

    public void stopService() {
        HeartBeatServer.isCheckACK = false;
    }

    public void setSocket(Socket socket) {
        setSocket(socket, mIp, mSocketPort);
    }

    public File getFileOpened() {
        return fileOpened;
    }

    public void setFileOpened(File file) {
        this.fileOpened = file;
    }

    public String getIp() {
        return mIp;
    }

    /**
     * Connects synchronously with a 3000 ms timeout, so it blocks the calling thread and must not
     * run on the main thread. On failure the exception is only logged and the current socket stays
     * as it was.
     */
    public void renew() {
        String ip = getSavedIp();
        int port = getSaveSocketPort();
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
            socket.setSoTimeout(500);
            setSocket(socket, ip, port);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public int getSocketPort() {
        return mSocketPort;
    }

    public int getSpeakerPort() {
        return  mSpeakerPort;
    }

    public void setSpeakerPort(int speakerPort) {
        mSpeakerPort = speakerPort;
    }
    public String getSavedIp() {
        // Returns null if no IP has ever been saved.
        return getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).getString("server_ip", null);
    }

    private void saveIP(String ip) {
        // commit writes synchronously, so the value is on disk before setSocket continues.
        getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).edit().putString("server_ip", ip).commit();
    }

    private void saveSocketPort(int socketPort) {
        getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("server_port", socketPort).commit();
    }

    private int getSaveSocketPort() {
        // Returns 0 when no port has been saved yet, so renew would then try port 0.
        return getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).getInt("server_port", 0);
    }

    public int getHttpPort() {
        return mHttpPort;
    }

    public void setHttpPort(int httpPort) {
        this.mHttpPort = httpPort;
    }

    public String getFeatures() {
        return mFeatures;
    }

    public void setFeatures(String features) {
        this.mFeatures = features;
    }
}
