/*
 * Stores booleans and strings in the private preferences file "config", caching the
 * SharedPreferences in a static field. Every accessor opens it lazily, so any of them may be
 * called first.
 */
package com.zalletia.escreen.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil
{
    /**
     * Set once by whichever accessor runs first; Contexts passed after that are ignored.
     */
    private static SharedPreferences sp;
    public static void putBoolean(Context ctx, String key, boolean value)
    {
        if(sp == null)
            sp=ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread.
        sp.edit().putBoolean(key, value).commit();
    }
    public static boolean getBoolean(Context ctx, String key, boolean defValue)
    {
        if(sp == null)
            sp=ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Returns defValue when the key has never been written.
        return sp.getBoolean(key, defValue);
    }
    public static void putString(Context ctx, String key, String value)
    {
        if(sp == null)
            sp=ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }
    public static String getString(Context ctx, String key, String defValue)
    {
        if(sp == null)
            sp=ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Returns defValue when the key is absent.
        return sp.getString(key, defValue);
    }
}
