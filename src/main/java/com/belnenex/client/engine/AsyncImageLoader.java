/*
 * Delivers a bitmap for a photo item to a callback, first looking in a map of soft references
 * keyed by path and otherwise decoding the file on a five-thread pool. A cache hit calls onSuccess
 * straight away on the caller's thread, while a miss decodes in the background and posts the
 * outcome to the main thread. clearCache recycles the cached bitmaps and shuts the pool down, so
 * it belongs at the end of the loader's use.
 */
package com.belnenex.client.engine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.belnenex.client.bean.PhotoItem;
import com.belnenex.client.util.FileUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {

    public interface Callback {
        void onSuccess(Bitmap bitmap, String pathName);

        void onError(String pathName);
    }

    /**
     * Main-looper handler, so both callbacks of a background load run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Map<String, SoftReference<Bitmap>> mImageCaches = new HashMap<>();

    private ExecutorService mExecutorService = Executors.newFixedThreadPool(5);

    public void loadImage(PhotoItem item, final Callback callback) {
        final String pathName = item.getPathName();
        if (mImageCaches.containsKey(pathName)) {
            SoftReference<Bitmap> softReference = mImageCaches.get(pathName);
            Bitmap bitmap = softReference.get();
            // An entry whose bitmap was reclaimed or recycled is not handed out; the request falls
            // through to a fresh decode.
            if (null != bitmap && !bitmap.isRecycled()) {
                callback.onSuccess(bitmap, pathName);
                return;
            }
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // A null result from this decode is reported through onError with the same path.
                final Bitmap bitmap = FileUtils.getSizedBitmap(pathName, 500, 500);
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
        // After shutdown the pool rejects new tasks, so a later loadImage that misses the cache
        // throws RejectedExecutionException.
        if (!mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
        }
    }
}
