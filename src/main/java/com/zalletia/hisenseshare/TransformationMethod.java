package com.zalletia.hisenseshare;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows the letters of a PIN in upper case, as the PIN is read.
 */
public class TransformationMethod extends ReplacementTransformationMethod {

    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
