package com.pelnemex.common;

import java.util.Locale;

public class LanguageUtil {
    /** The language the servers are asked in: "zh" for mainland Chinese, "tw" for the others, else the language code. */
    public static String getQueryLanguage() {
        Locale locale = Locale.getDefault();
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            return "TW".equals(country) || "HK".equals(country) || "MO".equals(country) ? "tw" : "zh";
        }
        return locale.getLanguage();
    }
}
