/*
 * Stand-in for the Pinyin class of the TinyPinyin library, which no registry here serves.
 * Only the members AudioItem calls; the conversion is handed on to pinyin4j.
 */
package com.github.promeg.pinyinhelper;

import net.sourceforge.pinyin4j.PinyinHelper;

public final class Pinyin {
    private Pinyin() {
    }

    /** True for a CJK unified ideograph of the basic block, which pinyin4j knows. */
    public static boolean isChinese(char c) {
        return c >= '\u4E00' && c <= '\u9FA5';
    }

    /** The character's first reading, upper case, without the tone digit; other characters as they are. */
    public static String toPinyin(char c) {
        if (isChinese(c)) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
            if (readings != null && readings.length > 0) {
                return readings[0].replaceAll("[0-9]", "").toUpperCase();
            }
        }
        return String.valueOf(c);
    }
}
