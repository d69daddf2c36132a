/*
 * Sorts files newest first by last-modified time, breaking ties by title.
 */
package com.belnenex.client.tool;

import com.belnenex.client.bean.FileItem;

import java.util.Comparator;

/**
 * 文件比较器，按文件的上次修改时间来比较
 *
 */
public class FileComparator implements Comparator<FileItem> {

    @Override
    public int compare(FileItem file1, FileItem file2) {
        long modified1 = file1.getLastModified();
        long modified2 = file2.getLastModified();
        // A larger timestamp returns -1, so a file modified at 200 sorts before one modified at
        // 100.
        if (modified1 > modified2) {
            return -1;
        } else if (modified1 < modified2) {
            return 1;
        }
        return file1.getTitle().compareTo(file2.getTitle());
    }

}
