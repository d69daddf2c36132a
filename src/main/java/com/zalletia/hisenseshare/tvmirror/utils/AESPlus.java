package com.zalletia.hisenseshare.tvmirror.utils;

/**
 * Stand-in for the helper RTSPResponder uses to hide some of its own request names.
 * decrypt does NOT decode: it returns its input unchanged, so the requests compared against its
 * result never match and the branches behind them stay unreached.
 */
public class AESPlus {
    public static String decrypt(String key, String data) {
        return data;
    }
}
