package com.zalletia.hisenseshare;

import android.graphics.Bitmap;
import android.os.Environment;

import com.belnenex.client.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Pictures for ImageControl: a downsampled bitmap for the phone's gallery, and the 720p copy the
 * TV is sent instead of a big original. The copy is named as ImageControl looks it up:
 * sdPath/.esharecache/720p/ + the path below sdPath with every "/" as "$".
 */
public class BitmapHelper {

    private static final int GALLERY_SIZE = 1024;
    private static final int CACHE_WIDTH = 1280;
    private static final int CACHE_HEIGHT = 720;

    private final String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static BitmapHelper newInstance() {
        return new BitmapHelper();
    }

    /** Null when the file cannot be decoded. */
    public Bitmap getMBitmap(String path) {
        return FileUtils.getSizedBitmap(path, GALLERY_SIZE, GALLERY_SIZE);
    }

    /** Writes the copy (JPEG, at most 1280x720) off the calling thread; failures are only logged. */
    public void save720pCache(final File file) {
        final File cacheFile = new File(sdPath + Constants.IMAGE_PATH_720
                + file.getAbsolutePath().replace(sdPath, "").replace("/", "$"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = FileUtils.getSizedBitmap(file.getAbsolutePath(), CACHE_WIDTH, CACHE_HEIGHT);
                if (bitmap == null) {
                    return;
                }
                cacheFile.getParentFile().mkdirs();
                File part = new File(cacheFile.getPath() + ".part");
                try (OutputStream out = new FileOutputStream(part)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    bitmap.recycle();
                }
                part.renameTo(cacheFile);
            }
        }).start();
    }
}
