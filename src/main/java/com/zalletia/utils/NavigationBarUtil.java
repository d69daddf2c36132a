package com.zalletia.utils;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps the navigation bar hidden on full-screen windows.
 */
public class NavigationBarUtil {

	public static void hideNavigationBar(Window window) {
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * A window that cannot take focus does not bring the navigation bar back when it shows.
	 */
	public static void focusNotAle(Window window) {
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	public static void clearFocusNotAle(Window window) {
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
