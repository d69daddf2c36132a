/*
 * Static helpers that delete a single file or a whole directory tree and report the outcome as a
 * boolean.
 */
package com.zalletia.hisenseshare.http;

import java.io.File;

/**
 * 描    述：文档和文件删除帮助类
 */

public class FileOrDirHelper {

    private FileOrDirHelper() {
    }

    /**
     * Deletes depth-first: files go through deleteFile, subdirectories recurse, and dir itself is
     * removed last. The first failing child stops the walk and gives false, leaving the remaining
     * entries in place. A missing path or a non-directory gives false.
     */
    public static boolean deleteDirectory(File dir) {
        boolean result = false;
        if (!dir.exists() || !dir.isDirectory()) {
            return result;
        } else {
            File[] files = dir.listFiles();
            result = true;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    result = deleteFile(files[i].getAbsolutePath());
                    if (!result) {
                        break;
                    }
                } else {
                    result = deleteDirectory(files[i]);
                    if (!result) {
                        break;
                    }
                }
            }
            if (!result) {
                return false;
            } else {
                if (dir.delete()) {
                    result = true;
                } else {
                    result = false;
                }

            }
        }
        return result;
    }

    /**
     * Returns true for any path that names an existing regular file, whatever file.delete reports.
     * Returns false for directories and missing paths.
     */
    public static boolean deleteFile(String filePath) {
        boolean result = false;
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            file.delete();
            result = true;
        }
        return result;
    }
}
