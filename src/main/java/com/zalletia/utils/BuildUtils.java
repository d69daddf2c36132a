package com.zalletia.utils;

import android.os.Build;

public class BuildUtils {

	/**
	 * @return if the api is Marshmallow or later
	 */
	public static boolean isMarshmallow() {
		// True for API 23 and up. 22 is the last level before Marshmallow.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}
}
