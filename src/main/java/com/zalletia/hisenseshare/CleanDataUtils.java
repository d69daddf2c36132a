/*
 * Both public methods walk the same list from getCacheDirs, so what is sized is what gets cleared.
 * External folders are listed only while external storage is mounted.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.os.Environment;

import com.zalletia.hisenseshare.http.FileOrDirHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Size and cleaning of the app's caches: its cache folders and the .esharecache (image copies,
 * app lists) and .hxcache (video thumbnails) folders on external storage.
 */
public class CleanDataUtils {

    private static List<File> getCacheDirs(Context context) {
        List<File> dirs = new ArrayList<File>();
        dirs.add(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // This can be null, and both walks treat a null entry as empty.
            dirs.add(context.getExternalCacheDir());
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            dirs.add(new File(sdPath + "/.esharecache"));
            dirs.add(new File(sdPath + "/.hxcache"));
        }
        return dirs;
    }

    /**
     * Deletes what the cache folders hold; the folders themselves stay.
     */
    public static void clearAllCache(Context context) {
        for (File dir : getCacheDirs(context)) {
            // A missing or unreadable folder lists as null and is skipped.
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subfolders are handed to FileOrDirHelper, while plain files are deleted
                    // here; a failed delete is not reported.
                    FileOrDirHelper.deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * The caches' total size as text, e.g. "0B", "512B", "1.50KB", "2.00MB".
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        long size = 0;
        for (File dir : getCacheDirs(context)) {
            size += getFolderSize(dir);
        }
        return getFormatSize(size);
    }

    /**
     * Recurses through the folders; a null or missing path counts as 0, and a file counts its own
     * length.
     */
    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // An unreadable folder contributes nothing to the total.
        if (files != null) {
            for (File child : files) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static String getFormatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 until the value is below 1024 or TB is reached. For example, 1572864
        // bytes becomes 1536 KB, then 1.5 MB, giving "1.50MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The US locale keeps the decimal separator a dot whatever the phone's language.
        return String.format(java.util.Locale.US, "%.2f%s", value, units[unit]);
    }
}
