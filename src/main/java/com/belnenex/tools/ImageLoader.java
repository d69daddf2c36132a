package com.belnenex.tools;

import com.belnenex.client.engine.AsyncImageLoader;

/**
 * The app-wide AsyncImageLoader, so all lists share one decoding pool.
 */
public class ImageLoader extends AsyncImageLoader {

    private static ImageLoader sInstance;

    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }
}
