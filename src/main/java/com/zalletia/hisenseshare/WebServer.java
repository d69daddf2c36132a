/*
 * Service that runs an HttpServer serving from the filesystem root for as long as the service
 * exists, and stores the server's port in ContextApp for other code to use. It cannot be bound:
 * onBind returns null.
 */
package com.zalletia.hisenseshare;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalletia.hisenseshare.http.HttpServer;

import java.io.File;

public class WebServer extends Service {

    private final HttpServer server = new HttpServer(this);
    private ContextApp mApp;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = (ContextApp) getApplication();
        Log.d("LXP", "WebServer onCreate()...");
        Log.d("LXP", "server.isRuning()  " + server.isRuning());
        // Stops a server reported as still running before starting it again, so the port stored
        // below comes from this start.
        if (server.isRuning()) {
            server.stop();
        }
        if (!server.isRuning()) {
            server.start(this, new File("/"));
        }
        mApp.setHttpPort(server.getPort());

        Log.d("LXP", "webserver onCreate...." + android.os.Process.myPid());

    }

    @Override
    public void onDestroy() {
        if (server.isRuning()) {
            server.stop();
        }
        super.onDestroy();
        Log.d("belnenex", "webserver onDestroy...." + android.os.Process.myPid());
    }

}
