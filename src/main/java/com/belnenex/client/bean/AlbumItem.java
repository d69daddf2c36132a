/*
 * Describes an album folder by its absolute path, with a photo count that callers set and a flag
 * for folders under the public DCIM directory.
 */
package com.belnenex.client.bean;

import com.belnenex.client.Consts;

import java.io.File;

public class AlbumItem extends FileItem {
    private int photoCount;
    private final boolean isCamera;

    public AlbumItem(File file) {
        this(file.getAbsolutePath());
    }

    public AlbumItem(String folderName) {
        super(folderName);
        // A substring test, so any path containing DCIM_PATH, such as a Camera folder inside it,
        // counts as camera.
        isCamera = folderName.contains(Consts.DCIM_PATH);
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public String getInfo() {
        return title + "(" + photoCount + ")";
    }

    public boolean isCamera() {
        return isCamera;
    }

    @Override
    public String toString() {
        return "AlbumItem <" + pathName + " - " + photoCount + ">";
    }
}
