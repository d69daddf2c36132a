package com.zalletia.escreen.util;

import android.os.Environment;

/** One storage volume: its mount path, its state (Environment.MEDIA_*) and whether it can be removed. */
public class StorageInfo {
    public final String path;
    public String state;
    public boolean isRemoveable;

    public StorageInfo(String path) {
        this.path = path;
    }

    public boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public String toString() {
        return "StorageInfo{path=" + path + ", state=" + state + ", removable=" + isRemoveable + "}";
    }
}
