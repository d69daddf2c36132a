/*
 * Gathers constants the client shares: intent extra and preference keys, storage paths, media type
 * and mode codes, animation and timeout values, and a request code. The paths are built from
 * Environment once, when the interface is first initialized.
 */
package com.belnenex.client;

import android.os.Environment;

public interface Consts {
    // application
    public static final String PKG_NAME = "com.belnenex.client";

    // keys
    public static final String KEY_CONTROL_MODE = "com.belnenex.client.key.CONTROL_MODE";
    /**
     * Keys and extras all carry the package name as prefix; sender and receiver must use the same
     * constant.
     */
    public static final String KEY_PHOTO_DISPLAY = "com.belnenex.client.key.PHOTO_DISPLAY";
    public static final String KEY_VIDEO_DISPLAY = "com.belnenex.client.key.VIDEO_DISPLAY";

    // extra
    public static final String EXTRA_MEDIA_PATH = "com.belnenex.client.extra.MEDIA_PATH";
    public static final String EXTRA_MEDIA_TITLE = "com.belnenex.client.extra.MEDIA_TITLE";
    public static final String EXTRA_MEDIA_IS_VIDEO = "com.belnenex.client.extra.MEDIA_IS_VIDEO";
    public static final String EXTRA_MEDIA_PLAYING = "com.belnenex.client.extra.MEDIA_PLAYING";
    public static final String EXTRA_SELECT_MODE = "com.belnenex.client.extra.SELECT_MODE";
    public static final String EXTRA_PHOTO_PATH = "com.belnenex.client.extra.PHOTO_PATH";
    public static final String EXTRA_PHOTO_INDEX = "com.belnenex.client.extra.PHOTO_INDEX";

    // path
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Resolved once at class initialization, as is SDCARD_PATH above, so a later change of storage
     * location is not reflected.
     */
    public static final String DCIM_PATH = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    public static final String VIDEO_THUMB_FOLDER = SDCARD_PATH + "/.hxcache/video";
    /**
     * Format template: String.format(VIDEO_THUMB_PATH, "abc") gives VIDEO_THUMB_FOLDER +
     * "/abc.png".
     */
    public static final String VIDEO_THUMB_PATH = VIDEO_THUMB_FOLDER + "/%s.png";
    public static final String APP_CACHE_PATH = SDCARD_PATH + "/.esharecache/appList";
    public static final String LOG_SAVE_PATH = SDCARD_PATH + "/HX";
    public static final String CAST_SERVICE_NAME = "com.belnenex.mirror.MirrorScreenCaptureService";

    // feature setting
    public static final long MIN_DURATION = 0;
    /**
     * Matches the two media type codes below, MEDIA_TYPE_VIDEO (0) and MEDIA_TYPE_AUDIO (1).
     */
    public static final int COUNT_MEDIA_TYPE = 2;

    public static final int ALBUM_ANIM_TIME = 150;
    public static final int DEVICE_ANIM_TIME = 300;
    /**
     * ARGB value with a full 0xff alpha, so the colour is opaque.
     */
    public static final int COLOR_THEME = 0xff1782dd;

    // thumb size
    public static final int THUMB_SIZE = 320;
    public static final int MODE_SHOW = 1;
    public static final int MODE_CANCEL = 2;
    public static final int MODE_SWITCH = 3;

    // media type field
    public static final int MEDIA_TYPE_VIDEO = 0;
    public static final int MEDIA_TYPE_AUDIO = 1;

    /**
     * Compile-time constants are inlined into the classes that read them, so changing a flag needs
     * those classes recompiled.
     */
    public static interface Switch {
        public static final boolean mOpenConfirmMode = false;
        public static final boolean mOpenMultiWindow = false;
    }

    // media timeout field
    public static final int SHOW_ITEMS_TIMEOUT = 800;
    /**
     * Plain int durations; the unit is set by the code that uses them.
     */
    public static final int IGNORE_STATE_TIMEOUT = 1000;
    public static final int CHECK_PROGRESS_PERIOD = 500;
    public static final int HIDE_LETTER_TIMEOUT = 500;
    public static final int HIDE_ZOOM_TIMEOUT = 1000;
    public static final int CLEAR_TEXT_TIMEOUT = 1000;

    // activity request code
    public static final int REQUEST_SELECT_MODE = 1;
}
