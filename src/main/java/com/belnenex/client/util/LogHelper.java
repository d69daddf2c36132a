/*
 * Logs at three levels under one tag. The message is every argument joined by spaces, a Throwable
 * included as its string. The first Throwable found is also passed to Log so that its stack trace
 * is printed.
 */
package com.belnenex.client.util;

import android.util.Log;

/** Logs its arguments joined by spaces; a Throwable among them is logged with its stack. */
public class LogHelper {
    private static final String TAG = "belnenex";

    public static void D(Object... objects) {
        Log.d(TAG, join(objects), throwable(objects));
    }

    public static void W(Object... objects) {
        Log.w(TAG, join(objects), throwable(objects));
    }

    public static void E(Object... objects) {
        Log.e(TAG, join(objects), throwable(objects));
    }

    private static String join(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // StringBuilder.append writes a null argument as "null", so nulls never break the
            // join.
            sb.append(o);
        }
        return sb.toString();
    }

    private static Throwable throwable(Object... objects) {
        for (Object o : objects) {
            if (o instanceof Throwable) {
                return (Throwable) o;
            }
        }
        // With no Throwable among the arguments, null is passed and Log prints the message alone.
        return null;
    }
}
