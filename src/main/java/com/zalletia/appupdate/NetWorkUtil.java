package com.zalletia.appupdate;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetWorkUtil {

    /**
     * WifiManager.isWifiApEnabled is hidden, so it is called by reflection; a failure counts as
     * off.
     */
    public static boolean isWifiApOpen(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            return (Boolean) wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * IPv4 address of the hotspot's interface (ap0, swlan0, softap0 or, on older phones, wlan0),
     * or null.
     */
    public static String getWifiApIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.getName().matches("(ap|swlan|softap|wlan)\\d+")) {
                    continue;
                }
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
