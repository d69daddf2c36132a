/*
 * Pairs a reader and a writer on the same socket and starts both on a shared cached thread pool as
 * soon as it is constructed; close stops both, and sendMsg queues bytes for the writer.
 */
package com.zalletia.escreen.handle;

import com.zalletia.escreen.util.ISocketHandlerCallback;
import com.zalletia.hisenseshare.ContextApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketHandler {
    /**
     * Static, so every instance runs its handlers on these same threads.
     */
    private static ExecutorService theadPool = Executors.newCachedThreadPool();

    private InputHandler mInputHandler;
    private OutputHandler mOutputHandler;

    public SocketHandler(ISocketHandlerCallback context, ContextApp contextApp) {

        mInputHandler = new InputHandler(context, contextApp);
        mOutputHandler = new OutputHandler(contextApp);

        theadPool.execute(mInputHandler);
        theadPool.execute(mOutputHandler);
    }

    public void close() {
        mInputHandler.close();
        mOutputHandler.close();
    }


    public void sendMsg(byte[] data) {
        mOutputHandler.sendMsg(data);
    }

}
