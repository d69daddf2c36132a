/*
 * Runs a small HTTP listener. start binds a ServerSocket on the first free port from 8888 upward,
 * then an accept loop on a cached thread pool hands each connection to an HTTPSession along with
 * the root directory. When the loop ends, because stop closed the socket or any other exception
 * occurred, it closes the socket and calls stopSelf on the WebServer given to start. hasRuning is
 * volatile because stop and isRuning can be called from threads other than the loop's.
 */
package com.zalletia.hisenseshare.http;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.zalletia.hisenseshare.WebServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 描    述：http的服务器
 */

public class HttpServer {

    private int myTcpPort = 5454;
    private ServerSocket myServerSocket;
    private File myRootDir;
    private ExecutorService theadPool;
    private volatile boolean hasRuning;
    private Context mContext;

    public HttpServer(Context context) {
        mContext = context;
    }

    public void start(final WebServer server, final File wwwDir) {
        this.myRootDir = wwwDir;

        // A repeated start replaces the pool, and shutdownNow interrupts the tasks of the earlier
        // one.
        if (theadPool != null) {
            theadPool.shutdownNow();
        }
        this.theadPool = Executors.newCachedThreadPool();

        boolean success = false;
        myTcpPort = 8888;

        // Tries ports one by one. For example, if 8888 and 8889 are taken, the socket binds to
        // 8890.
        do {
            try {
                myServerSocket = new ServerSocket(myTcpPort);
                success = true;
                break;
            } catch (IOException e) {
                // If a bind fails at port 65534 or above, the port is reset to 5454 and start
                // returns without listening. getPort then reports 5454.
                if(myTcpPort > 65533){
                    myTcpPort = 5454;
                    break;
                }
            }
            myTcpPort = myTcpPort + 1;
        } while (!success);
        if (!success) {
            return;
        }

        Log.d("belnenex", "WebServer start " + myTcpPort + " -- " + Process.myPid());

        hasRuning = true;

        // start listening to accept network request to server.
        Runnable serverTask = new Runnable() {

            public void run() {
                try {
                    while (hasRuning) {
                        Log.d("belnenex", "begin accept connecting...");
                        // accept blocks until a client connects. Closing the socket from stop
                        // makes it throw, which ends the loop and runs the finally block.
                        theadPool.execute(new HTTPSession(mContext, myServerSocket.accept(), myRootDir));
                    }
                } catch (Exception e) {
                    // shutdown is handled in finally
                } finally {
                    hasRuning = false;
                    try {
                        myServerSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    server.stopSelf();

                    Log.d("belnenex", "webserver is stopped " + Process.myPid() + " " + hasRuning);
                }

            }
        };

        this.theadPool.execute(serverTask);

    }

    public void stop() {
        // Clearing the flag first makes isRuning report false at once; closing the socket wakes
        // the blocked accept.
        hasRuning = false;
        try {
            myServerSocket.close();
        } catch (IOException e) {
        }
    }


    public int getPort() {
        return myTcpPort;
    }

    public boolean isRuning() {
        return hasRuning;
    }

}
