/* Stand-in for the one-key (operator) login SDK: the auth page opening and closing. */
package loginlistener;

import android.app.Activity;

public interface SettingsListener {
    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);
}
