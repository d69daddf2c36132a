/*
 * Declares a one-method contract that turns a parsed record into display text.
 */
package com.zalletia.utils;

public interface ParsedNdefRecord {

    /**
     * 返回记录的文本表示。
     * */
    public String getViewText();
}
