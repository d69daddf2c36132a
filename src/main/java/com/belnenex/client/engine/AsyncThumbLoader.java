/*
 * Produces a thumbnail bitmap for a video item and hands it to a callback, checking a
 * soft-reference map keyed by the video's path before doing any work. On a miss a five-thread pool
 * either decodes the stored thumbnail file or extracts a frame from the video and writes it out,
 * then posts the outcome to the main thread. Cache hits call back at once on the caller's thread.
 * clearCache recycles cached bitmaps and shuts the pool down, ending the loader's use.
 */
package com.belnenex.client.engine;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.belnenex.client.bean.VideoItem;
import com.belnenex.client.util.FileUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncThumbLoader {

    public interface Callback {
        void onSuccess(Bitmap bitmap, String pathName);

        void onError(String pathName);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Map<String, SoftReference<Bitmap>> mImageCaches = new HashMap<>();

    private ExecutorService mExecutorService = Executors.newFixedThreadPool(5);

    public void loadThumb(final VideoItem item, final Callback callback) {
        final String pathName = item.getPathName();
        if (mImageCaches.containsKey(pathName)) {
            SoftReference<Bitmap> softReference = mImageCaches.get(pathName);
            Bitmap bitmap = softReference.get();
            // Reclaimed or recycled entries are not returned; the request goes on to a background
            // load.
            if (null != bitmap && !bitmap.isRecycled()) {
                callback.onSuccess(bitmap, pathName);
                return;
            }
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getVideoThumb(item);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == bitmap) {
                            callback.onError(pathName);
                        } else {
                            callback.onSuccess(bitmap, pathName);
                        }
                    }
                });

            }
        });
    }

    /**
     * When the item reports a stored thumbnail it is decoded from the thumb path; otherwise a
     * MINI_KIND frame is taken from the video file and saved to that path before being returned.
     */
    private Bitmap getVideoThumb(VideoItem item) {
        if (item.isThumbExists()) {
            return FileUtils.getSizedBitmap(item.getThumbPath(), 1920, 1080);
        }
        // createVideoThumbnail can return null for a video it cannot read, and that null reaches
        // the callback as onError.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.getPathName(),
                MediaStore.Images.Thumbnails.MINI_KIND);
        FileUtils.saveBitmap(bitmap, new File(item.getThumbPath()));
        return bitmap;
    }

    public void clearCache() {
        Set<String> keySet = mImageCaches.keySet();
        Bitmap bitmap;
        for (String key : keySet) {
            SoftReference<Bitmap> softReference = mImageCaches.get(key);
            bitmap = softReference.get();
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        mImageCaches.clear();
        // Once shut down the pool refuses further tasks, so a loadThumb that misses the cache
        // after clearCache throws RejectedExecutionException.
        if (!mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
        }
    }
}
