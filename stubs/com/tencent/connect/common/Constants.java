/* Stand-in for the Tencent (QQ) open SDK's Constants: the keys of the login parameters. */
package com.tencent.connect.common;

public final class Constants {
    public static final String KEY_RESTORE_LANDSCAPE = "KEY_RESTORE_LANDSCAPE";
    public static final String KEY_SCOPE = "KEY_SCOPE";
    public static final String KEY_QRCODE = "KEY_QRCODE";
    public static final String KEY_ENABLE_SHOW_DOWNLOAD_URL = "KEY_ENABLE_SHOW_DOWNLOAD_URL";
    public static final int REQUEST_LOGIN = 11101;
}
