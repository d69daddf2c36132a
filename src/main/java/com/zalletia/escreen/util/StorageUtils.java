/*
 * Lists storage volumes by calling StorageManager and volume methods looked up by name through
 * reflection, wraps each in StorageInfo and keeps the mounted, existing directories.
 * getStorageDirectories turns these into Files and appends them to the static totalStorages list,
 * which isInternalStorage and isExternalStorage search. Those two therefore return false until
 * getStorageDirectories has run. close and StartsWith are standalone helpers.
 */
package com.zalletia.escreen.util;

import android.content.Context;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
	private static final String TAG = "belnenex";
	/**
	 * Filled only by getStorageDirectories and never cleared, so repeated calls add duplicates;
	 * lookups stop at the first match, so their answers are unaffected.
	 */
	private static List<StorageInfo> totalStorages = new ArrayList<StorageInfo> () ;
	/**
	 * Returns true if dev begins with any prefix; an empty pats array gives false.
	 */
	static boolean StartsWith(String[] pats, String dev) {
		for (String pat : pats) {
			if (dev.startsWith(pat)) return true;
		}
		return false;
	}

	/**
	 * Returns false for null or when close throws, in which case the exception is swallowed.
	 */
	public static boolean close(Closeable closeable) {
		if (closeable == null) 
			return false;

		try {
			closeable.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static List<StorageInfo> listAllStorage(Context mContext) {
		ArrayList<StorageInfo> results = new ArrayList<StorageInfo>();
		StorageManager  storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		try {
			// Any missing method or failed cast lands in the catch below, which keeps the volumes
			// added before the failure.
			Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
			Object[] volumeArray = (Object[]) getVolumeList.invoke(storageManager);
			if (volumeArray != null) {
				for (int i = 0 ; i < volumeArray.length; i++) {
					Object volume = volumeArray[i];
					String path = (String) volume.getClass().getMethod("getPath").invoke(volume);
					StorageInfo storageInfo = new StorageInfo(path);
                    storageInfo.state = (String) StorageManager.class.getMethod("getVolumeState", String.class).invoke(storageManager, storageInfo.path);
                    
                    // A null Boolean here would fail on unboxing and end the loop through the
                    // catch.
                    storageInfo.isRemoveable = (Boolean) volume.getClass().getMethod("isRemovable").invoke(volume);
                    File file = new File(storageInfo.path);
                    // Existence, directory type and mounted state are required here, but
                    // writability is not.
                    if (file.exists() && file.isDirectory() && storageInfo.isMounted()) {
                        results.add(storageInfo);
                        myLog.d("add path: " + storageInfo.path);
                    }
                    Log.d(TAG, "path: " + storageInfo.path + " info " + storageInfo.toString()+ " " + file.isDirectory() + " " + file.canWrite());

				}
			}
		} catch (Exception e) { 
			e.printStackTrace();

		}
		// Trimming changes only the capacity, not the contents.
		results.trimToSize();
		return results;
	}
	/**
	 * A stricter filter than listAllStorage that also requires canWrite; input order is kept.
	 */
	public static List<StorageInfo> getAvaliableStorage(List<StorageInfo> storageList) {
		List<StorageInfo> realStorageList = new ArrayList<StorageInfo>();
		for (StorageInfo info : storageList ) {
			File file = new File(info.path);
			if (file.exists() && file.isDirectory() && file.canWrite() && info.isMounted()) {
				realStorageList.add(info);
			}
		}
		return realStorageList;
	}
    
    public static ArrayList<File> getStorageDirectories(Context mContext)
    {
        ArrayList<File> storage = new ArrayList<File>();
        List<StorageInfo> storageList = listAllStorage(mContext);
        for (StorageInfo info : storageList) {
            if (info.isMounted())
                storage.add(new File(info.path));
        }
        // The whole listAllStorage result is recorded, not just the entries added above.
        totalStorages.addAll(storageList) ;
        return storage;
    }
    
    public static boolean isInternalStorage(File file) {
    	if (null == file) {
			return false;
		}
    	for (StorageInfo info : totalStorages) {
    		// Paths must match exactly, so a subdirectory such as a volume's DCIM folder, or a
    		// path with a trailing slash, returns false.
    		if (info.path.equals(file.getAbsolutePath()) && !info.isRemoveable) {
				return true;
			}
    	}
		return false;
	}
    
    public static boolean isExternalStorage(File file) {
    	if (null == file) {
			return false;
		}
    	for (StorageInfo info : totalStorages) {
    		// True only when the path matches exactly and the volume is removable; unknown paths
    		// return false.
    		if (info.path.equals(file.getAbsolutePath()) && info.isRemoveable) {
				return true;
			}
    	}
		return false;
	}
}
