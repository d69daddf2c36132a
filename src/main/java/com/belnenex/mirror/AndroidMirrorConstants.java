/*
 * Holds fixed settings for the mirroring feature: H.264 ("video/avc") encoder parameters, header
 * type tags, port numbers, a reconnect count, status codes, a request code and broadcast action
 * strings. These are compile-time constants, so any code using them must be recompiled when a
 * value changes.
 */
package com.belnenex.mirror;

public class AndroidMirrorConstants {
    public static final boolean VIDEO_PORTAINT = false;
    public static final String VIDEO_FORMAT = "video/avc";
    public static final int VIDEO_BITRATE = 4 * 1000 * 1000;//4M
    public static final int VIDEO_FRAME_PER_SECOND = 20;
    public static final int VIDEO_I_FRAME_INTERVAL = 30 * 60 * 60;

    public static final int HEADER_TYPE_SPS_PPS = 0x100;
    public static final int HEADER_TYPE_RAW_H264 = 0x101;

    public static final int MIRROR_RTSP_PORT = 51040;
    public static final int MIRROR_STAREAM_H264_PORT = 51030;

    public static final int RECONNECT_COUNT = 6;// 重连的 次数

    /**
     * The two non-error statuses are 0 and 1, and every error code lies from 0x100 to 0x105.
     */
    public static final int STATUS_MIRROR_SUCCESS = 0;
    public static final int STATUS_MIRROR_USER_CUT_OFF = 1;
    // 投屏中出现错误
    public static final int STATUS_ERROR_RTSP_CONNECT = 0x100;
    public static final int STATUS_ERROR_RTSP_SETUP = 0x101;
    public static final int STATUS_ERROR_STREAM_H264_CONNECT = 0x104;
    public static final int STATUS_ERROR_RTSP_OPTIONS = 0x102;
    public static final int STATUS_ERROR_STREAM_H264 = 0x103;
    public static final int STATUS_ERROR_RTSP_TIMEOUT = 0x105;

    public static final int REQUEST_MEDIA_PROJECTION = 100;
    public final static  String ACTION_BUTTON = "com.belnenex.mirror.ButtonClick";
    public final static String ACTION_MIRROR_ON = "com.belnenex.mirror.startmirror";
    public final static String ACTION_MIRROR_OFF = "com.belnenex.mirror.stopmirror";
}
