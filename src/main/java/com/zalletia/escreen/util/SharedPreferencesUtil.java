/*
 * Reads and writes boolean flags in one private preferences file, opening it on each call;
 * FIRST_OPEN is a key for callers to use.
 */
package com.zalletia.escreen.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
	public static final String FIRST_OPEN = "first_open";
	
	private static final String spFileName="welcomePage";
	
	/**
	 * def is unboxed to boolean, so a null def throws NullPointerException.
	 */
	public static Boolean getBoolean(Context context, String key, Boolean def){
		SharedPreferences sp = context.getSharedPreferences(spFileName,Context.MODE_PRIVATE);
		return sp.getBoolean(key, def); 
	}
	
	public static void putBoolean(Context context, String key, Boolean value){
		SharedPreferences sp = context.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(key, value);
		// commit writes synchronously and blocks the caller; its success result is ignored.
		edit.commit();
	}
}
