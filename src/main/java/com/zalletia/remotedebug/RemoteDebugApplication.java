/*
 * Installs the crash handler when the process starts, using a fixed APK name and main package,
 * then starts playback control.
 */
package com.zalletia.remotedebug;

import android.app.Application;

import com.zalletia.hisenseshare.tvmirror.control.PlayControl;

public class RemoteDebugApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RemoteDebugHandler.getInstance().init(this.getApplicationContext(), "BelneNex", "com.zalletia.hisenseshare");
        PlayControl.getInstance().init(this);
    }
}
