/*
 * Sends byte messages over the shared socket on its own thread. Callers enqueue with sendMsg, and
 * run takes each message in order, then writes and flushes it to the socket's output stream. close
 * sets the flag and enqueues an empty array, so a blocked take returns and the loop can exit.
 */
package com.zalletia.escreen.handle;

import com.zalletia.hisenseshare.ContextApp;

import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 下一步发送命令
 *
 */
public class OutputHandler implements Runnable {

    private ContextApp mContextApp;
    /**
     * Holds at most 10 pending messages; sendMsg blocks while it is full.
     */
    private BlockingQueue<byte[]> mBlockingQueue;

    private OutputStream mOutputStream;

    private volatile boolean isClose;

    public OutputHandler(ContextApp contextApp) {
        this.mContextApp = contextApp;
        mBlockingQueue = new ArrayBlockingQueue<byte[]>(10);

        try {
            mOutputStream = contextApp.getSocket().getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (!isClose) {
            byte[] message = null;
            try {

                message = mBlockingQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }

            // Skips the empty array that close enqueues only to wake the loop.
            if(message != null && message.length > 0) {
                try {
                    mOutputStream.write(message);
                    mOutputStream.flush();
                } catch (Exception e) {
                }
            }
        }

    }

    public void sendMsg(byte[] data){
        try {
            mBlockingQueue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void close(){
        isClose=true;
        mBlockingQueue.offer(new byte[0]);
        Thread.interrupted();
    }
}
