/*
 * Becomes the process-wide default handler once init runs. init must run before any crash, because
 * handleException uses the stored context. On a crash, the trace is logged and written to a
 * timestamped file, an intent with the report fields starts RemoteServer, and a looper thread
 * shows a toast. uncaughtException then waits 3 s and kills the process.
 */
package com.zalletia.remotedebug;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide crash handler: it logs and saves the trace, has RemoteServer send it, shows a
 * toast, then ends the process.
 */
public class RemoteDebugHandler implements Thread.UncaughtExceptionHandler {
    private Context mContext;
    /**
     * The default handler that was installed before init, kept for the fallback branch in
     * uncaughtException.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private String mVersionCode;// 版本号
    private String mApkName;// APK名称
    private String mMainPackage;// 包名

    private static RemoteDebugHandler INSTANCE;

    private RemoteDebugHandler() {
    }

    public static RemoteDebugHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RemoteDebugHandler();
        }
        return INSTANCE;
    }

    public void init(Context ctx, String apkName, String mainPackage) {
        mContext = ctx;
        mApkName = apkName;
        mMainPackage = mainPackage;
        // Kept as a string because it travels as a string intent extra. If the package lookup
        // fails it becomes "0".
        mVersionCode = "" + getVersionCode(ctx);
        // The old handler must be read before this one replaces it, or it could never be called.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Looks up mMainPackage rather than the context's own package, so init must set mMainPackage
     * before calling this. An unknown package gives 0.
     */
    private int getVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(mMainPackage, 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns true once it has saved and sent the report, so the kill branch
        // runs; the previous handler is only the fallback.
        if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The 3 s pause lets the toast thread show its message and RemoteServer send the
                // report before the process is killed. Exit code 10 follows if the kill returns.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * A null throwable also returns true, so uncaughtException goes straight to the kill branch
     * with no log, file or report.
     */
    private boolean handleException(Throwable exception) {
        if (exception == null) {
            return true;
        }
        Log.e("belnenex", "UncaughtException, " + Log.getStackTraceString(exception));
        saveException(exception);
        // Each field is sent as a string extra under the Constants key that RemoteServer reads
        // back.
        mContext.startService(new Intent(mContext, RemoteServer.class)
                .putExtra(Constants.APK_NAME, mApkName)
                .putExtra(Constants.VERSION_CODE, mVersionCode)
                .putExtra(Constants.MAIN_PACKAGE, mMainPackage)
                .putExtra(Constants.DEVICE_MSG, RemoteUtils.getDisplayDetails(mContext))
                .putExtra(Constants.STACK_TRACE, RemoteUtils.getStackTraceDetails(exception)));
        // A Toast needs a thread with a Looper. A fresh thread prepares one and loops until the
        // process is killed.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(mContext, "Error!", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        return true;
    }

    /**
     * Writes the trace to log<yyyyMMdd-HHmmss>.log under .esharelog in the external files dir. Two
     * crashes in the same second get the same name, and the second write replaces the first file.
     */
    protected void saveException(Throwable ex) {
        String result;
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable t = ex.getCause();
        // Each cause is printed again in full after the main trace, which already lists it under
        // "Caused by".
        while (t != null) {
            t.printStackTrace(printWriter);
            t = t.getCause();
        }

        result = writer.toString();
        printWriter.close();
        String timestamp = null;
        FileOutputStream trace = null;
        try {
            SimpleDateFormat sdfDashDHMS = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
            timestamp = sdfDashDHMS.format(new Date(System.currentTimeMillis()));

            String fileName = "log" + timestamp + ".log";
            // If getExternalFilesDir returns null, File(File, String) uses the child name alone.
            // Any write error is caught below.
            File dir = new File(mContext.getExternalFilesDir(null), ".esharelog");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            trace = new FileOutputStream(new File(dir, fileName));
            // getBytes uses the platform default charset.
            trace.write(result.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released even when the write throws.
            try {
                if (trace != null) {
                    trace.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
