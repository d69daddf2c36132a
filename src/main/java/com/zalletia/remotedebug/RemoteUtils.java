/*
 * Static helpers that gather device details and stack traces for crash reports. RemoteDebugHandler
 * uses getDisplayDetails for the device message and getStackTraceDetails for the trace. The other
 * helpers read data-partition space, the telephony device ID and the app's files path.
 */
package com.zalletia.remotedebug;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;

public final class RemoteUtils {
    /**
     * 获取系统可用内存
     * 
     * @return /data/本地存储可用空间
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The deprecated getters return int, but both values are stored in longs before
        // multiplying. For example, 4096-byte blocks × 1,000,000 free blocks gives 4,096,000,000
        // bytes with no int overflow.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * 获取系统总内存
     * 
     * @return /data/本地存储总可用空间
     */
    @SuppressWarnings("deprecation")
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        // Same widening as above, using the total block count instead of the available count.
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * 获取deviceId(IMEI)号
     */
    public static String getDeviceId(Context ctx) {
        try {
            // Returns null if the call throws a runtime exception, such as SecurityException when
            // phone-state permission is missing.
            return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (RuntimeException e) {
        }
        return null;
    }

    /**
     * 获取/data数据路径
     */
    public static String getApplicationFilePath(Context ctx) {
        File file = ctx.getFilesDir();
        // Returns null when getFilesDir gives no directory.
        if (file != null) { return file.getAbsolutePath(); }
        return null;
    }

    /**
     * 获取屏幕信息，包含各种尺寸
     */
    public static String getDisplayDetails(Context ctx) {
        try {
            Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            StringBuilder sb = new StringBuilder();

            // Writes each declared field of Build as name:value on its own line. A field whose
            // read throws is skipped, and the loop continues.
            for (Field f : Build.class.getDeclaredFields()) {
                try {
                    // setAccessible lets private static fields be read. f.get(null) only works for
                    // static fields, so instance fields throw and are skipped.
                    f.setAccessible(true);
                    sb.append(f.getName() + ":");
                    sb.append(f.get(null));
                    sb.append('\n');
                } catch (Exception e) {
                }
            }
            for (Field f : Build.VERSION.class.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    // The VERSION. prefix keeps nested-class fields such as SDK_INT apart from
                    // Build's own fields.
                    sb.append("VERSION." + "" + f.getName() + ":");
                    sb.append(f.get(null));
                    sb.append('\n');
                } catch (Exception e) {
                }
            }
            // Adds the display's raw size, pixel format and refresh rate, then the DisplayMetrics
            // values. Each entry ends with a newline, matching the field lines above.
            return sb.append("width:").append(display.getWidth()).append('\n').append("height:")
                    .append(display.getHeight()).append('\n').append("pixelFormat:").append(display.getPixelFormat())
                    .append('\n').append("refreshRate:").append(display.getRefreshRate()).append("fps").append('\n')
                    .append("metrics.density:x").append(metrics.density).append('\n').append("metrics.scaledDensity:x")
                    .append(metrics.scaledDensity).append('\n').append("metrics.widthPixels:")
                    .append(metrics.widthPixels).append('\n').append("metrics.heightPixels:")
                    .append(metrics.heightPixels).append('\n').append("metrics.xdpi:").append(metrics.xdpi)
                    .append('\n').append("metrics.ydpi:").append(metrics.ydpi).append('\n').toString();
        } catch (Exception e) {
        }
        // Any failure, such as a missing window service, returns this fixed marker, so the report
        // still carries a device message.
        return "DisplayDetails:null";
    }

    /**
     * 返回异常具体信息
     */
    public static String getStackTraceDetails(Throwable cause) {
        // Same formatting as saveException, returned as a String. cause must be non-null, or
        // printStackTrace throws.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        cause.printStackTrace(printWriter);
        Throwable t = cause.getCause();
        while (t != null) {
            t.printStackTrace(printWriter);
            t = t.getCause();
        }
        String stacktraceAsString = result.toString();
        printWriter.close();
        return stacktraceAsString;
    }
}
