/*
 * Joins a Wi-Fi network, reporting the outcome through a Callback. connect checks the SSID, builds
 * a configuration, then adds and enables it, and stops at the first step that fails. It then polls
 * isOn on the main-thread Handler every 500 ms. The poll ends with onSuccess once the phone
 * reports that SSID with a non-zero IP, or with FAILURE_TIMEOUT.
 */
package com.zalletia.hisenseshare.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Joins a Wi-Fi network through a saved WifiConfiguration (Android 9 and older), then waits up to
 * 15 s for the phone to be on it with an address. Callbacks run on the main thread.
 */
public class WifiConnectHelper {

    public static final int FAILURE_ADD_NETWORK = 1;
    public static final int FAILURE_ENABLE_NETWORK = 2;
    public static final int FAILURE_TIMEOUT = 3;
    /**
     * Shares the value 1 with FAILURE_ADD_NETWORK but arrives through onIgnored, so callers must
     * tell the two apart by callback.
     */
    public static final int IGNORED_NO_SSID = 1;

    private static final int POLL_MS = 500;
    /**
     * The first check runs 500 ms after enabling and the 30th at 15 000 ms; if that one fails too,
     * the timeout is reported.
     */
    private static final int MAX_POLLS = 30;

    public interface Callback {
        void onSuccess();

        void onFailure(int reason, String description);

        void onIgnored(int reason);
    }

    private final WifiManager mWifiManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public WifiConnectHelper(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * An empty password joins an open network; an empty SSID is ignored.
     */
    public void connect(final String ssid, String password, final Callback callback) {
        if (TextUtils.isEmpty(ssid)) {
            callback.onIgnored(IGNORED_NO_SSID);
            return;
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID in double quotes, the same form getSSID returns and
        // isOn compares against.
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        // addNetwork returns -1 when the configuration is refused.
        int netId = mWifiManager.addNetwork(config);
        if (netId == -1) {
            callback.onFailure(FAILURE_ADD_NETWORK, "addNetwork failed");
            return;
        }
        if (!mWifiManager.enableNetwork(netId, true)) {
            callback.onFailure(FAILURE_ENABLE_NETWORK, "enableNetwork failed");
            return;
        }
        mHandler.postDelayed(new Runnable() {
            // Each connect call has its own Runnable and counter, so overlapping calls poll
            // independently.
            private int polls;

            @Override
            public void run() {
                if (isOn(ssid)) {
                    callback.onSuccess();
                } else if (++polls < MAX_POLLS) {
                    mHandler.postDelayed(this, POLL_MS);
                } else {
                    callback.onFailure(FAILURE_TIMEOUT, "not connected after 15 s");
                }
            }
        }, POLL_MS);
    }

    private boolean isOn(String ssid) {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // An IP of 0 means no address has been assigned yet, so an associated but unaddressed link
        // does not count as connected.
        return info != null && info.getIpAddress() != 0 && ("\"" + ssid + "\"").equals(info.getSSID());
    }
}
