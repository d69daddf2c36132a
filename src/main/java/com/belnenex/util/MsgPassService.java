/*
 * Start intents feed a one-thread executor whose jobs each write one command to the shared
 * ContextApp.mSocket. The socket is looked up when a job runs, not when it is queued, so a
 * connection opened or lost in between decides whether that command goes out.
 */
package com.belnenex.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalletia.hisenseshare.ContextApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes each "command" extra, as it is, to the TV's command socket (ContextApp's, port 8121),
 * one at a time and in the order they came, off the main thread. No reply is read.
 */
public class MsgPassService extends Service {
    private static final String TAG = "MsgPassService";
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent, or without a "command" extra, queues nothing.
        final String command = intent == null ? null : intent.getStringExtra("command");
        if (command != null) {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    // Each job reads the field again, so earlier queued commands never hold on to
                    // an older socket.
                    Socket socket = ContextApp.mSocket;
                    if (socket == null || socket.isClosed()) {
                        Log.w(TAG, "no connection to the TV, dropped: " + command);
                        return;
                    }
                    try {
                        OutputStream out = socket.getOutputStream();
                        // The text is sent as raw UTF-8 bytes with no terminator or length prefix
                        // added.
                        out.write(command.getBytes("UTF-8"));
                        out.flush();
                    } catch (IOException e) {
                        Log.e(TAG, "send failed: " + command, e);
                    }
                }
            });
        }
        // Not sticky: if the process is killed, the service is not restarted and commands still
        // queued are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Writes already queued still run, but no new ones are accepted.
        writer.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
