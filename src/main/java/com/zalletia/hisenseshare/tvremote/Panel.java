/*
 * Declares an empty class with no fields or methods.
 */
package com.zalletia.hisenseshare.tvremote;

public class Panel {
}
