/*
 * Looks up two device values: the OAID, fetched through OaidClient with a timeout and reused from
 * a static field once non-empty, and the user agent, taken from WebSettings with the http.agent
 * property as fallback. Failures are logged, not thrown.
 */
package app.device;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.pelnemex.common.logger.Logger;

import java.util.concurrent.TimeUnit;

import w1.OaidClient;

public class DeviceInfoHelper {
    private static String cachedOaid;

    public static String getOaid(Context context) {
        return fetchOaid(context, 5L, TimeUnit.SECONDS);
    }

    public static String fetchOaid(Context context, long timeout, TimeUnit unit) {
        String oaid = cachedOaid;
        // A null or empty cached value forces a new fetch, so an empty OAID from the client is
        // stored but never reused.
        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        }
        try {
            OaidClient.Info info = new OaidClient(context, timeout, unit).fetchInfo();
            if (info != null) {
                oaid = info.getOaid();
                cachedOaid = oaid;
                Logger.d("MyFlyerUtil", "OaidClient.Info oaid: " + oaid);
            }
        } catch (Exception e) {
            Logger.e("MyFlyerUtil", "getOaid fail：" + e.getMessage());
        }
        // If the fetch throws or yields no info, the old cached value is returned, and that value
        // may be null.
        return oaid;
    }

    private static String getSystemUserAgent() {
        String userAgent = "";
        try {
            // getProperty returns null when the property is unset, so this method can yield null
            // rather than an empty string.
            userAgent = System.getProperty("http.agent");
        } catch (Exception e) {
            Logger.e("MyFlyerUtil", "getUAFromSystem fail：" + e.getMessage());
        }
        return userAgent;
    }

    public static String getUserAgent(Context context) {
        String userAgent = "";
        try {
            userAgent = WebSettings.getDefaultUserAgent(context);
            if (TextUtils.isEmpty(userAgent)) {
                userAgent = getSystemUserAgent();
            }
        } catch (Exception e) {
            try {
                userAgent = getSystemUserAgent();
            } catch (Exception ex) {
                Logger.e("MyFlyerUtil", "getUserAgent fail：" + ex.getMessage());
            }
        }
        return userAgent;
    }

    public static String getCachedOaid() {
        return cachedOaid;
    }
}
