/*
 * Holds one public, reassignable default string shared by callers.
 */
package com.pelnemex.lightpdf.utils;

public class StringDefaults {

    public static String defaultString = "";

}
