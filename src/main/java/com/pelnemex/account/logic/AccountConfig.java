/*
 * Builds account-service URLs by appending a path to the production base constant, and formats a
 * token as a Bearer Authorization header value.
 */
package com.pelnemex.account.logic;

public class AccountConfig {

    public static final String ACCOUNT_API_BASE_URL = "https://gw.passport.example/base/passport/v1";
    public static final String ACCOUNT_API_BASE_URL_TEST = "https://gwdev.passport.example/base/passport/v1";

    public static String getAccountUrl(String uri) {
        return ACCOUNT_API_BASE_URL + uri;
    }

    public static String addBearer(String token) {
        return "Bearer " + token;
    }
}
