/*
 * Caches the device name and first-cast flag in static fields, reading each through FileUtils on
 * first use and writing through only when a value changes. The device name defaults to
 * Build.MODEL.
 */
package com.belnenex.client.util;

import android.content.Context;
import android.os.Build;

public final class ConfigUtils {

	public static final int MAX_LENGTH_DEVICE_NAME = 16;

	private static boolean isFirstCast = true;
	private static String mDeviceName;

	private ConfigUtils() {

	}

	public static String getDeviceName(Context context) {
		if (mDeviceName == null) {
			mDeviceName = FileUtils.getString(context, Key.DEVICE_NAME, Build.MODEL);
		}
		return mDeviceName;
	}

	public static void setDeviceName(Context context, String deviceName) {
		// A null deviceName throws here before anything is stored.
		if (!deviceName.equals(mDeviceName)) {
			FileUtils.putString(context, Key.DEVICE_NAME, deviceName);
			mDeviceName = deviceName;
		}
	}

	public static boolean isFirstCast(Context context) {
		if (isFirstCast) {
			// Reloads only while the cached flag is true; once it is false, storage is not read
			// again until setFirstCast stores true.
			isFirstCast = FileUtils.getBoolean(context, Key.FIRST_CAST, true);
		}
		return isFirstCast;
	}

	public static void setFirstCast(Context context, boolean isFirstCast) {
		if (ConfigUtils.isFirstCast != isFirstCast) {
			FileUtils.putBoolean(context, Key.FIRST_CAST, isFirstCast);
			ConfigUtils.isFirstCast = isFirstCast;
		}
	}

	interface Key {

		String DEVICE_NAME = "com.belnenex.client.key.DEVICE_NAME";
		String FIRST_CAST = "com.belnenex.client.key.FIRST_CAST";
	}

}
