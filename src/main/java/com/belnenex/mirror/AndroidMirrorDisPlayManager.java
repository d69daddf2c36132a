/*
 * Keeps one MediaProjection in a static field behind a lazily created singleton, so every caller
 * of getInstance(), such as the audio recorder thread, reads the same projection.
 * setMediaProjection stores it, ismMediaProjectionValid reports whether it is non-null, and
 * stopMediaProjection stops it and clears the field.
 */
package com.belnenex.mirror;

import android.media.projection.MediaProjection;

public class AndroidMirrorDisPlayManager {
    private static MediaProjection mMediaProjection;
    private static AndroidMirrorDisPlayManager manager;

    public static AndroidMirrorDisPlayManager getInstance() {
        // The check is repeated inside the class lock, so two threads racing here create only one
        // instance.
        if (manager == null) {
            synchronized (AndroidMirrorDisPlayManager.class) {
                if (manager == null) {
                    manager = new AndroidMirrorDisPlayManager();
                }
            }
        }
        return manager;
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        mMediaProjection = mediaProjection;
    }

    public boolean ismMediaProjectionValid() {
        if (mMediaProjection == null) {
            return false;
        } else {
            return true;
        }
    }

    public void stopMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

}
