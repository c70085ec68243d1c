/* Stand-in for the one-key (operator) login SDK's log. */
package loginutil;

import android.util.Log;

public class LogUtil {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, String detail) {
        Log.d(tag, message + " " + detail);
    }
}
