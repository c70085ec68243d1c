/*
 * Prefixes a price string with a symbol chosen from its currency code, e.g. ("9.99", "HKD") gives
 * "HK$9.99".
 */
package com.pelnemex.lightpdf.utils;

public class PaymentUtil {
    public static String addCurrencySymbol(String amount, String currency) {
        String currencySymbol;

        // Null and unknown codes both get "$"; CNY and JPY share "￥", and the amount is never
        // parsed or reformatted.
        if (currency == null){
            return "$"+amount;
        }

        // 查询货币对应的货币符号
        switch (currency) {
            case "USD":
                currencySymbol = "$";
                break;
            case "HKD":
                currencySymbol = "HK$";
                break;
            case "TWD":
                currencySymbol = "NT$";
                break;
            case "CNY":
                currencySymbol = "￥";
                break;
            case "JPY":
                currencySymbol = "￥";
                break;
            case "EUR":
                currencySymbol = "€";
                break;
            default:
                currencySymbol = "$";
                break;
        }

        // 金额前添加货币符号
        return currencySymbol + amount;
    }
}
