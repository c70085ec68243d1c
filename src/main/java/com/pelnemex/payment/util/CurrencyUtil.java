/*
 * Maps the current query language code to an ISO currency code through a static table filled once
 * when the class loads, falling back to USD for codes it lacks.
 */
package com.pelnemex.payment.util;

import com.pelnemex.common.LanguageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 描述 币种util
 *
 */
public class CurrencyUtil {
    private static Map<String, String> currencyMap = new HashMap<String, String>();

    static {
        currencyMap.put("cn", "CNY");
        currencyMap.put("en", "USD");
        currencyMap.put("pt", "USD");
        currencyMap.put("de", "EUR");
        currencyMap.put("es", "EUR");
        currencyMap.put("fr", "EUR");
        currencyMap.put("hk", "USD");
        currencyMap.put("tw", "TWD");
        currencyMap.put("ja", "JPY");
    }


    /**
     * 根据当前语言获取当前货币。如日语： JPY,台湾： TWD
     * @return 货币字符串
     */
    public static String getCurrencyByLanguage() {
        String languageCode = LanguageUtil.getQueryLanguage();

        // Codes missing from the table, including null, give USD; for example "ja" gives JPY while
        // "ko" gives USD.
        if (currencyMap.containsKey(languageCode)) {
            return currencyMap.get(languageCode);
        } else {
            return "USD";
        }
    }


}
