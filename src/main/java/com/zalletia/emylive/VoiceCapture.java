/*
 * Captures microphone audio on its own thread as mono 16-bit PCM at 11025 Hz and sends it as UDP
 * datagrams to one host and port. run loops until close() is called from another thread. close
 * sets the volatile flag, stops and releases the recorder, and closes the socket.
 */
package com.zalletia.emylive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class VoiceCapture extends Thread {

    /**
     * Written by close on the caller's thread and read by the run loop, so volatile makes the stop
     * visible without locking.
     */
    private volatile boolean closed;

    private final int sampleRate = 11025;
    private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final String mIp;
    private final int port;

    private DatagramSocket mDatagramSocket;
    private AudioRecord recorder;

    public VoiceCapture(String recipient, int port) {
        mIp = recipient;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            mDatagramSocket = new DatagramSocket();
            mDatagramSocket.setSendBufferSize(2048);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        try {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int bufferSize = 256;
            // 256 reusable chunks of 320 bytes are used round-robin. At 2 bytes per sample, each
            // chunk holds 160 samples, which is about 14.5 ms of audio at 11025 Hz.
            byte[][] recordBuffers = new byte[bufferSize][];
            for (int i = 0; i < bufferSize; ++i) {
                recordBuffers[i] = new byte[320];
            }
            int recordBufferIndex = 0;

            // An unresolvable host throws UnknownHostException here, before recording starts, and
            // run ends.
            InetAddress address = InetAddress.getByName(mIp);

            // Create a new AudioRecord object to record the audio.
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufferSize);
            recorder.startRecording();

            // Record and Send

            while (!closed) {
                try {
                    byte[] recordBuffer = recordBuffers[recordBufferIndex++ % recordBuffers.length];
                    recorder.read(recordBuffer, 0, recordBuffer.length);
                    DatagramPacket pk = new DatagramPacket(recordBuffer, recordBuffer.length, address, port);
                    mDatagramSocket.send(pk);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();

        }

    }

    public void close() {
        closed = true;
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        if (mDatagramSocket != null) {
            try {
                mDatagramSocket.disconnect();
                mDatagramSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
