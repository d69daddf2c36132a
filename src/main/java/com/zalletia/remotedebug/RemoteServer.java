/*
 * Sends crash reports on IntentService's worker thread. It reads the five extras that
 * RemoteDebugHandler set and posts them through HttpPoster, trying up to three times until one
 * attempt returns true. With no connected network, the report is dropped unsent.
 */
package com.zalletia.remotedebug;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class RemoteServer extends IntentService {

    public RemoteServer() {
        super("ECloud RemoteDebugServer");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!checkNetWorkOk()) { return; }
        String apkName = intent.getStringExtra(Constants.APK_NAME);
        String versionCode = intent.getStringExtra(Constants.VERSION_CODE);
        String mainPackage = intent.getStringExtra(Constants.MAIN_PACKAGE);
        String deviceMsg = intent.getStringExtra(Constants.DEVICE_MSG);
        String stackTrace = intent.getStringExtra(Constants.STACK_TRACE);
        boolean ret;
        int retryCount = 0;
        // The do-while always makes one attempt. retryCount goes 1, 2, 3, and the loop stops after
        // the third failure with no pause between attempts.
        do {
            ret = HttpPoster.sendStackTrace(apkName, versionCode, mainPackage, deviceMsg, stackTrace);
            retryCount++;
        } while (!ret && retryCount < 3);
    }

    private boolean checkNetWorkOk() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo networkINfo = cm.getActiveNetworkInfo();
        if (networkINfo != null && networkINfo.isConnected()) { return true; }
        return false;
    }
}
