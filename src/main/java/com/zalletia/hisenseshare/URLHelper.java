package com.zalletia.hisenseshare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Paths travel to the TV percent-encoded, so a command line holds no space or line break. */
public class URLHelper {

    public static String encode(String path) {
        try {
            return URLEncoder.encode(path, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
