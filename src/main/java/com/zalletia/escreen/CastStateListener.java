/*
 * initListener must run before callbacks can be told anything; it caches the current cast state
 * and registers this receiver. Each broadcast updates the cached state and then notifies every
 * callback. Once the last callback is removed, the receiver is unregistered and the context
 * cleared, so initListener must be called again to reuse the listener.
 */
package com.zalletia.escreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.zalletia.hisenseshare.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the capture service's cast broadcasts (Constants.ACTION_CAST_START/STOP) and tells the
 * registered callbacks. The receiver is released when the last callback leaves.
 */
public class CastStateListener extends BroadcastReceiver {

    public interface Callback {
        void onCastStateChanged(boolean castStart);
    }

    private final List<Callback> mCallbacks = new ArrayList<Callback>();
    private Context mContext;
    private boolean mCastStart;

    /**
     * Starts from the service's current state, so a screen created during a cast sees it.
     */
    public void initListener(Context context) {
        // The application context keeps the registration from being tied to any one screen.
        mContext = context.getApplicationContext();
        mCastStart = AndroidMirrorScreenCaptureService.isMirroring();
        IntentFilter filter = new IntentFilter(Constants.ACTION_CAST_START);
        filter.addAction(Constants.ACTION_CAST_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later require an export flag, and NOT_EXPORTED admits only this app's
            // broadcasts.
            mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(this, filter);
        }
    }

    public void registerCallback(Callback callback) {
        // A duplicate registration is ignored, so each callback is notified only once per change.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
        // The context check keeps a second removal from unregistering the receiver twice.
        if (mCallbacks.isEmpty() && mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }

    public boolean isCastStart() {
        return mCastStart;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than START counts as stopped; the filter lets only the two actions
        // through.
        mCastStart = Constants.ACTION_CAST_START.equals(intent.getAction());
        // Iterating over a copy lets a callback unregister itself during notification.
        for (Callback callback : new ArrayList<Callback>(mCallbacks)) {
            callback.onCastStateChanged(mCastStart);
        }
    }
}
