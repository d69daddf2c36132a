/*
 * Finds mounted storage volumes from the app's per-volume external files directories and keeps
 * them in a static list. getStorageDirectories builds that list through listAllStorage, returns
 * the mounted roots as Files and appends the volumes to totalStorages. isInternalStorage and
 * isExternalStorage search that list by exact path, so both answer false until
 * getStorageDirectories has run. The remaining helpers stand alone: a prefix match, a quiet close
 * and a filter for writable mounted volumes.
 */
package com.belnenex.tools;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zalletia.escreen.util.StorageInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储设备工具类
 */

public class HisenseStorageUtils {
    private static final String TAG = "belnenex";

    /**
     * Read once when the class loads; listAllStorage uses it to recognise the primary volume.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Filled only by getStorageDirectories, which appends on every call.
     */
    private static List<StorageInfo> totalStorages = new ArrayList<StorageInfo>();

    /**
     * Set by listAllStorage to the app's directory on the primary volume; stays empty if none was
     * found.
     */
    public static String appSpecificPath = "";

    /**
     * @param array
     * @param string
     * @return 字符串string 是否匹配集合 array 中的一个item(从头开始匹配)
     */
    static boolean StartsWith(String[] array, String string) {
        // An empty array gives false; the first matching prefix returns at once.
        for (String s : array) {
            if (string.startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 关闭closeable, 不抛出异常
     *
     * @param closeable 一般就是out stream或者inputstream
     * @return 返回closeable 是否正常关闭
     */
    public static boolean close(Closeable closeable) {
        // A null closeable also gives false, so false does not tell a failed close from nothing to
        // close.
        if (closeable != null) {
            try {
                closeable.close();
                return true;
            } catch (IOException e) {
            }
        }
        return false;
    }

    public static List<StorageInfo> listAllStorage(Context context) {
        // This local list shadows the static totalStorages, so nothing is stored from here.
        List<StorageInfo> totalStorages = new ArrayList<>();
        //外置SD卡
        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        // Entries can be null for a volume that is not currently available, hence the null check.
        for (File file : files) {
            if (file != null && file.exists()) {
                if (file.getPath().startsWith(SDCARD_PATH)) {
                    // This is the emulated, internal storage
                    appSpecificPath = file.getPath();
                    StorageInfo internalStorage = new StorageInfo(SDCARD_PATH);
                    internalStorage.state = Environment.MEDIA_MOUNTED;
                    totalStorages.add(internalStorage);
                } else if (file.getPath().contains("/Android")) {
                    // Keeps the path up to the /Android segment, e.g.
                    // /storage/ABCD-1234/Android/data/pkg/files becomes /storage/ABCD-1234.
                    String subpath = file.getPath().substring(0, file.getPath().indexOf("/Android"));
                    Log.e("miao", "subpath=" + subpath);
                    StorageInfo externalStorage = new StorageInfo(subpath);
                    externalStorage.isRemoveable = true;
                    externalStorage.state = Environment.MEDIA_MOUNTED;
                    totalStorages.add(externalStorage);
                }
            }
        }
        return totalStorages;
    }

    /**
     * @return 已经挂载的所有存储设备, 这里没有区分是不是外置sd卡
     */
    public static List<StorageInfo> getAvaliableStorage(List<StorageInfo> storages) {

        // Keeps a volume only when its path exists, is a writable directory and StorageInfo
        // reports it mounted; input order is kept.
        List<StorageInfo> avaliableStorages = new ArrayList<StorageInfo>();

        for (StorageInfo storage : storages) {
            File file = new File(storage.path);
            if (file.exists() == false) {
                continue;
            }
            if (file.isDirectory() && file.canWrite() && storage.isMounted()) {
                avaliableStorages.add(storage);
            }
        }
        return avaliableStorages;
    }

    public static ArrayList<File> getStorageDirectories(Context context) {

        ArrayList<File> list = new ArrayList<>();

        List<StorageInfo> sds = listAllStorage(context);

        for (StorageInfo sd : sds) {
            // Only volumes reported as mounted become roots; listAllStorage sets each one it
            // builds to the mounted state.
            if (sd.isMounted()) {
                list.add(new File(sd.path));
            }
        }
        // Every volume found goes into the static list, mounted or not, for the two classifiers
        // below.
        totalStorages.addAll(sds);
        return list;
    }

    /**
     * True only for the exact root path of a non-removable volume; a subfolder of it gives false.
     */
    public static boolean isInternalStorage(File file) {
        if (file == null) {
            return false;
        }
        for(StorageInfo info : totalStorages) {
            if(info.path.equals(file.getAbsolutePath())
                    && !info.isRemoveable) {
               return true;
            }
        }
        return false;
    }

    /**
     * Same exact-path match as isInternalStorage, but for removable volumes.
     */
    public static boolean isExternalStorage(File file) {
        if (file == null) {
            return false;
        }
        for (StorageInfo info : totalStorages) {
            if (info.path.equals(file.getAbsolutePath())
                    && info.isRemoveable) {
                return true;
            }
        }
        return false;
    }
}
