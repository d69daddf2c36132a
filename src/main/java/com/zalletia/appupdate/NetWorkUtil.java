package com.zalletia.appupdate;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * State of the phone's own Wi-Fi hotspot.
 */
public class NetWorkUtil {

    /**
     * WifiManager.isWifiApEnabled is hidden, so it is called by reflection; false when that fails.
     */
    public static boolean isWifiApOpen(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The IPv4 address of the hotspot interface (ap*, swlan*, softap*, else wlan*), or null.
     */
    public static String getWifiApIpAddress() {
        String wlanAddress = null;
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = intf.getName();
                boolean ap = name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap");
                if (!intf.isUp() || !(ap || name.startsWith("wlan"))) {
                    continue;
                }
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        if (ap) {
                            return address.getHostAddress();
                        }
                        if (wlanAddress == null) {
                            wlanAddress = address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wlanAddress;
    }
}
