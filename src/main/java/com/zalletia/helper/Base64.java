package com.zalletia.helper;

/**
 * Base64 text for AESPlus.encrypt, handed on to android.util.Base64 (one line, no wrapping).
 */
public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
