package com.zalletia.hisenseshare;

import android.content.Context;
import android.widget.Toast;

/** Short notices of the players (play mode, first track). */
public class SVProgressHUD {

    public static void showText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
