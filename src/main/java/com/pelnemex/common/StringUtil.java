/*
 * Checks user input against precompiled patterns, and null input gives false instead of an
 * exception.
 */
package com.pelnemex.common;

import java.util.regex.Pattern;

public class StringUtil {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private static final Pattern CAPTCHA = Pattern.compile("^\\d{4,6}$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /** A code of 4 to 6 digits. */
    public static boolean isValidCaptcha(String text) {
        return text != null && CAPTCHA.matcher(text).matches();
    }
}
