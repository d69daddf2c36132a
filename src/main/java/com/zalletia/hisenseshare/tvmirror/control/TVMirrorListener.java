package com.zalletia.hisenseshare.tvmirror.control;

/**
 * Outcome of mirroring the TV's screen onto the phone (PlayControl), as seen by the screen that
 * shows it.
 */
public interface TVMirrorListener {
    interface TVMirrorExceptionCallback {
        void onTVMirrorTimeout();

        void onTVMirrorSuccess();

        void onTVMirrorFailed();
    }
}
