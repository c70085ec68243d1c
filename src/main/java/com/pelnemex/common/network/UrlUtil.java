package com.pelnemex.common.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {
    /** The value encoded for a URL query or form ("a b&c" gives "a+b%26c"). */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
