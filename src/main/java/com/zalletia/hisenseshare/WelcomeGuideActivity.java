package com.zalletia.hisenseshare;

import android.os.Bundle;

import com.zalletia.escreen.util.SharedPreferencesUtil;

/**
 * The connection guide, shown by HisenseQRActivity on the first start only.
 */
public class WelcomeGuideActivity extends ConnectMethodActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferencesUtil.putBoolean(this, SharedPreferencesUtil.FIRST_OPEN, false);
    }
}
