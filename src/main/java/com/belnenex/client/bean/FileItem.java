/*
 * Abstract base for file entries: it snapshots a File's absolute path, name, extension, length,
 * modification time and existence when constructed, and bases identity on the path alone.
 */
package com.belnenex.client.bean;

import android.text.TextUtils;

import com.belnenex.client.util.FileUtils;

import java.io.File;

public abstract class FileItem {
    protected final File file;
    protected final String pathName;
    protected String title;
    protected final long lastModified;
    protected final boolean isExists;
    protected String extention;
    protected long length;

    public String getExtention() {
        return extention;
    }

    public void setExtention(String extention) {
        this.extention = extention;
    }

    public FileItem(File file) {
        this.file = file;
        // Fields are read once here, so later changes to the file on disk are not seen; a missing
        // file gives exists false, with length and lastModified 0 from java.io.File.
        this.pathName = file.getAbsolutePath();
        lastModified = file.lastModified();
        isExists = file.exists();
        title = file.getName();
        length = file.length();
        extention = FileUtils.getExtension(file);
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public FileItem(String pathName) {
        // getAbsolutePath resolves a relative path against the current working directory.
        this(new File(pathName));
    }

    public File getFile() {
        return file;
    }

    public String getPathName() {
        return pathName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Null or empty titles are ignored, so the file name from the constructor stays.
        if (!TextUtils.isEmpty(title))
            this.title = title;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isExists() {
        return isExists;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a PhotoItem and a DocumentItem with the same path are not
        // equal.
        if (o == null || getClass() != o.getClass()) return false;

        FileItem fileItem = (FileItem) o;

        return !(pathName != null ? !pathName.equals(fileItem.pathName) : fileItem.pathName != null);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal items hash alike.
        return pathName != null ? pathName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FileItem <" + pathName + ">";
    }
}
