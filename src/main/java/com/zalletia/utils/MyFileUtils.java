/*
 * Queries the shared media store for images, audio and video on external storage and returns the
 * file path of each row whose file passes a minimum-size check. Each of the three query methods
 * gets a cursor from the context's content resolver, walks every row, and passes the path to
 * isQualify with a type code: 0 for images, 1 for audio, 2 for video. isQualify reads the file's
 * length from disk. Results keep cursor order: audio is sorted by title key, video by title, and
 * images use the provider's default order.
 */
package com.zalletia.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalletia.escreen.util.myLog;

import java.io.File;
import java.util.ArrayList;

public class MyFileUtils {

    /**
     * Only the path and bucket-name columns are projected. The bucket name is logged for each row
     * but plays no part in the filtering.
     */
    public static ArrayList<String> getAllImagesPath(Context context) {
        ArrayList<String>filePathList=new ArrayList<String>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, null, null,
                null);
        // The projection is fixed, so both column indexes are resolved once before the loop
        // instead of once per row.
        int folderIndex = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        int pathIndex = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String tmpFile,tmpFolder;
        while (cursor.moveToNext()) {
            tmpFile = cursor.getString(pathIndex);
            tmpFolder = cursor.getString(folderIndex);
            myLog.d("folder Name=="+tmpFolder);
            // Image files shorter than 15 × 1024 = 15360 bytes are skipped.
            if(isQualify(tmpFile,0)){
                filePathList.add(tmpFile);
            }
        }
        cursor.close();
        return filePathList;
    }

    public static ArrayList<String> getAllAudio(Context context){
        // Get the music media storage.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Get a music cursor from the media store.
        Cursor c = context.getContentResolver().query(contentUri, null, null, null, MediaStore.Audio.Media.TITLE_KEY);

        ArrayList<String> filePathList = new ArrayList<String>();
        String tmpFile;
        while( c.moveToNext() ) {
            tmpFile = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            // The audio threshold is 50 × 1024 = 51200 bytes, so a 40000-byte clip is dropped.
            if(isQualify(tmpFile, 1)){
                filePathList.add(tmpFile);
            }
        }
        c.close();
        return filePathList;
    }

    public static ArrayList<String> getAllVideo(Context context){
        // Get the video media storage.
        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Get a video cursor from the media store.
        Cursor c = context.getContentResolver().query(contentUri, null, null, null, MediaStore.Video.Media.TITLE);

        ArrayList<String> filePathList = new ArrayList<String>();
        String tmpFile;
        while( c.moveToNext() ) {
            tmpFile = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            // The video threshold is 100 × 1024 = 102400 bytes.
            if(isQualify(tmpFile,2)){
                filePathList.add(tmpFile);
            }
        }
        c.close();
        return filePathList;
    }

    /**
     * File.length returns 0 for a missing file, so a path that no longer exists fails for types 0,
     * 1 and 2. Any other type code returns true without reading the size. For example, a
     * 20000-byte image is not below 15360, so it qualifies.
     */
    public static boolean isQualify(String path, int type){
        File tmp = new File(path);
        if(type == 0){          //图片大于15k
            if(tmp.length() < 15*1024){
                return false;
            }
        }else if(type==1){      //语音大于50k
            if(tmp.length() < 50*1024){
                return false;
            }
        }else if(type==2){      //视频大于100k
            if(tmp.length() < 100*1024){
                return false;
            }
        }
        return true;
    }
}
