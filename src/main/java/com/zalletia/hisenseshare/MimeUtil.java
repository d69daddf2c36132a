package com.zalletia.hisenseshare;

import com.belnenex.client.util.FileUtils;

import java.io.File;

/** The MIME type of a path by its extension, as FileUtils reads it; never null. */
public class MimeUtil {

    public static String getMimeFromPath(String path) {
        return FileUtils.getMimeType(new File(path));
    }
}
