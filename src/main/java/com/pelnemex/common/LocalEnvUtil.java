package com.pelnemex.common;

import java.util.Locale;

/** The device's locale as the servers want it. */
public class LocalEnvUtil {

    /** Lower-case country code of the default locale, e.g. "us", "cn"; may be empty. */
    public static String getCountry() {
        return Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
    }

    /** Language code of the default locale, e.g. "en", "zh". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isCN() {
        return "cn".equals(getCountry());
    }
}
