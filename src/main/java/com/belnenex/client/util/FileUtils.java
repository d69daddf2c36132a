/*
 * Bundles static helpers for default shared preferences, folder creation, downscaled bitmap
 * decoding and PNG saving, extension and MIME checks, writing text lines under
 * Consts.LOG_SAVE_PATH, media-scanner broadcasts, and copying content-URI data into
 * HisenseStorageUtils.appSpecificPath. Most helpers stand alone, but getMimeType builds on
 * getExtension, and isImageFile and isMediaFile build on getMimeType. The URI copy does the name
 * lookup and stream open on the caller's thread, then hands the stream to a new thread that writes
 * the file and reports through CopyFileAsOwnCallback. The save helpers print I/O errors and
 * swallow them rather than throwing.
 */
package com.belnenex.client.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.belnenex.client.Consts;
import com.belnenex.tools.HisenseStorageUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_DOC = "application/msword";
    public static final String MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_TYPE_TXT = "text/plain";
    public static final String MIME_TYPE_PPT = "application/vnd.ms-powerpoint";
    public static final String MIME_TYPE_PPT2 = "application/mspowerpoint";
    public static final String MIME_TYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String MIME_TYPE_XLS = "application/vnd.ms-excel";
    public static final String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private FileUtils() {
    }

    /**
     * Writes use apply(), which updates the in-memory preferences at once and writes to disk
     * later, so a getString right after sees the new value.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(key, defValue);
    }

    /**
     * True if the path already exists or mkdirs created it along with any missing parents; an
     * existing plain file at that path also returns true.
     */
    public static boolean checkFolder(String filePath) {
        File file = new File(filePath);
        return file.exists() || file.mkdirs();
    }

    /**
     * The first decode only reads the image bounds, and the second decodes pixels with a
     * whole-number sample factor. The factor is the larger of the two per-side ceilings. For
     * example, 4000x3000 into 1000x1000 gives 4 and 3, so the factor is 4. BitmapFactory may round
     * that factor down to a power of two.
     */
    public static Bitmap getSizedBitmap(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;

        int divWidth = (int) Math.ceil(actualWidth / (float) width);
        int divHeight = (int) Math.ceil(actualHeight / (float) height);

        // If the bounds cannot be read, outWidth and outHeight are -1, both ceilings become 0,
        // neither branch matches, and the factor stays 1.
        int sampleSize = 1;
        if (divWidth >= divHeight && divWidth >= 1) {
            sampleSize = divWidth;
        } else if (divHeight >= divWidth && divHeight >= 1) {
            sampleSize = divHeight;
        }
        // This must be cleared, or the second decode would again return only bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        if (bitmap != null) {
            bitmap.recycle();
        }
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect. The parent folder is created
     * first, and an existing file is overwritten.
     */
    public static void saveBitmap(Bitmap bitmap, File imagePath) {
        if (bitmap == null) {
            return;
        }
        checkFolder(imagePath.getParent());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the lowercased text after the last dot. "a.tar.GZ" gives "gz", and "name." or a name
     * with no dot gives "".
     */
    public static String getExtension(File file) {
        String name = file.getName().toLowerCase();
        if (name.contains(".")) {
            return name.substring(name.lastIndexOf(".") + 1);
        }
        return "";
    }

    public static String getMimeType(File file) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = getExtension(file);
        String result = mimeTypeMap.getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(result)) {
            result = "*/*";
        }
        return result;
    }

    public static boolean isImageFile(File file) {
        return (file != null) && file.isFile() && getMimeType(file).contains("image/");
    }

    /**
     * Image, audio and video types are matched by substring, and the listed document types are
     * matched exactly.
     */
    public static boolean isMediaFile(File file) {
        boolean result = false;
        if ((file != null) && file.isFile()) {
            String mimeType = getMimeType(file);
            if (mimeType.contains("image/")
                    || mimeType.contains("audio/")
                    || mimeType.contains("video/")
                    || mimeType.equals(FileUtils.MIME_TYPE_TXT)
                    || mimeType.equals(FileUtils.MIME_TYPE_DOC)
                    || mimeType.equals(FileUtils.MIME_TYPE_DOCX)
                    || mimeType.equals(FileUtils.MIME_TYPE_PPT)
                    || mimeType.equals(FileUtils.MIME_TYPE_PPTX)
                    || mimeType.equals(FileUtils.MIME_TYPE_XLS)
                    || mimeType.equals(FileUtils.MIME_TYPE_XLSX)
                    || mimeType.equals(FileUtils.MIME_TYPE_PDF)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * FileWriter creates the file when it is missing, so the log below is informational only. When
     * append is false the file is truncated, and each call ends with a line separator.
     */
    public static void saveString(String log, String fileName, boolean append) {
        Log.d("FileUtils", "saveString");
        checkFolder(Consts.LOG_SAVE_PATH);
        File file = new File(Consts.LOG_SAVE_PATH, fileName);
        if (!file.exists()) {
            Log.d("FileUtils", "file not exit...");
        }

        BufferedWriter fw = null;
        try {
            fw = new BufferedWriter(new FileWriter(file, append));
            fw.write(log);
            fw.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the media scanner to index this one file through a broadcast.
     */
    public static void scanFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * A path that does not exist is not a directory either, so a missing "x.apk" still returns
     * true.
     */
    public static boolean isApkFile(File file) {
        return file != null && !file.isDirectory() && getExtension(file).equals("apk");
    }

    /**
     * Copies the content behind the URI into HisenseStorageUtils.appSpecificPath under its display
     * name. If the name lookup throws, the name stays "default_file_name". If openInputStream
     * throws, saveError gets the exception.
     */
    public static void copyFileAsOwn(Context context, Uri uri, CopyFileAsOwnCallback callback) {
        String file_name = "default_file_name";
        // A null cursor, an empty cursor or a missing column makes the block below throw; the
        // catch logs it, and the name stays at its default.
        @SuppressLint("Recycle") Cursor cursor = context.getContentResolver().query(uri, null, null,  null, null);
        try {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            file_name = cursor.getString(nameIndex);
            Log.d("belnenex", "file name : " + file_name);
        } catch (Exception e) {
            Log.e("belnenex", "error: " + e);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Only the last path segment of the display name is kept, so "a/b/c.txt" is saved as
        // "c.txt" directly inside appSpecificPath.
        String path = String.format(HisenseStorageUtils.appSpecificPath+"/%s", toLocalFileName(file_name));
        File file = new File(path);
        InputStream inputStream;
        try {
            // Once the stream is open, success or failure is reported later from the worker
            // thread, not from the caller's thread.
            inputStream = context.getContentResolver().openInputStream(uri);
            copyInputStreamToFile(inputStream, file, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.saveError(e);
        }
    }

    /**
     * Null passes through unchanged, while an empty name, "." or ".." becomes "default_file_name".
     */
    private static String toLocalFileName(String displayName) {
        if (displayName == null) {
            return null;
        }
        String name = new File(displayName).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return "default_file_name";
        }
        return name;
    }

    /**
     * Any existing target is deleted first, and then the data is copied in 1024-byte chunks until
     * read returns 0 or less. Both streams are closed in finally before the callback fires, so
     * saveSuccess sees a complete, closed file.
     */
    private static void copyInputStreamToFile(final InputStream inputStream, final File destinationFile, final CopyFileAsOwnCallback callback) {
        //防止阻塞主线程
        Thread copyInputStreamToFileThread = new Thread(() -> {
            FileOutputStream outputStream = null;
            Exception exception = null;
            try {
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }

                outputStream = new FileOutputStream(destinationFile);
                int read;
                byte[] buffer = new byte[1024];
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer,0,read);
                }

            } catch (Exception e){
                exception = e;
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Only a failure during the copy reaches saveError; an IOException while closing is
            // printed but does not change the outcome.
            if (exception == null) {
                callback.saveSuccess(destinationFile);
            } else {
                callback.saveError(exception);
            }

        });

        copyInputStreamToFileThread.start();
    }

    /**
     * saveSuccess receives the destination file, and saveError receives the exception that stopped
     * the copy.
     */
    public interface CopyFileAsOwnCallback {
        void saveSuccess(File file);
        void saveError(Exception exception);
    }

}
