package com.zalletia.escreen.util;

import android.util.Log;

/** The escreen code's log: one tag for every message. */
public class myLog {
    private static final String TAG = "escreen";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
