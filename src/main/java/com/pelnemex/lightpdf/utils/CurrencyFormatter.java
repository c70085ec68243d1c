/*
 * Prefixes a price string with a symbol chosen from a currency code, without reformatting the
 * price, so "12.50" with "EUR" gives the euro sign followed by "12.50".
 */
package com.pelnemex.lightpdf.utils;

public class CurrencyFormatter {
    public static String formatPrice(String price, String currencyCode) {
        String symbol;
        // A null code would make the string switch throw, so it is handled first and gets the same
        // dollar prefix as the default.
        if (currencyCode == null) {
            return "$" + price;
        }

        switch (currencyCode) {
            case "USD":
                symbol = "$";
                break;
            case "TWD":
                symbol = "NT$";
                break;
            case "CNY":
                symbol = "\uffe5";
                break;
            case "JPY":
                symbol = "\uffe5";
                break;
            case "EUR":
                symbol = "\u20ac";
                break;
            case "HKD":
                symbol = "HK$";
                break;
            // Any unlisted or lower-case code, such as "usd", falls back to the dollar sign.
            default:
                symbol = "$";
                break;
        }

        return symbol + price;
    }
}
