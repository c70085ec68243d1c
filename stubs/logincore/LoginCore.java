/*
 * Stand-in for the one-key (operator) login SDK's core, which no registry serves. The operator
 * confirms the number of the SIM in the device; here that number is what phoneNumber is set to
 * (none: the SDK reports the number as unavailable, as without a SIM). The auth page itself is not
 * shown: asking for authorisation answers as the page does once the user agrees, with a token that
 * stands for the number (numberFor(token) tells it, as the operator tells the app's server).
 */
package logincore;

import android.content.Context;

import loginlistener.ActionListener;
import loginlistener.AuthPageEventListener;
import loginlistener.AuthPageResultListener;
import loginlistener.LoginListener;
import loginlistener.PhoneInfoListener;
import loginlistener.SettingsListener;
import loginsupport.UiConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginCore {
    private static final LoginCore INSTANCE = new LoginCore();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The number of the SIM in the device, or null for none. */
    public static volatile String phoneNumber;

    private boolean initialized;
    private boolean checkBoxChecked;
    private UiConfig portrait;
    private UiConfig landscape;
    private ActionListener actionListener;
    private SettingsListener settingsListener;

    public static LoginCore getInstance() {
        return INSTANCE;
    }

    /** The number a token given out by requestAuth stands for, or null. */
    public static String numberFor(String token) {
        return token == null ? null : tokens.get(token);
    }

    public void login(int type, Context context, String appId, LoginListener listener) {
        initialized = true;
        listener.onResult(1022, "{\"innerDesc\":\"init success\"}");
    }

    public void getPhoneInfo(int type, PhoneInfoListener listener) {
        if (initialized && phoneNumber != null) {
            listener.onResult(1022, "{\"innerDesc\":\"prefetch success\"}");
        } else {
            listener.onResult(1023, "{\"innerDesc\":\"no usable SIM card\"}");
        }
    }

    public void requestAuth(boolean finishOnSuccess, AuthPageResultListener resultListener, AuthPageEventListener eventListener) {
        String number = phoneNumber;
        if (!initialized || number == null) {
            resultListener.onResult(1023, "{\"innerDesc\":\"no usable SIM card\"}");
            return;
        }
        resultListener.onResult(1000, "{\"innerDesc\":\"auth page shown\"}");
        String token = UUID.randomUUID().toString();
        tokens.put(token, number);
        eventListener.onResult(1000, "{\"token\":\"" + token + "\"}");
    }

    public void setThemeConfig(UiConfig portrait, UiConfig landscape, Object extra) {
        this.portrait = portrait;
        this.landscape = landscape;
    }

    public void prefetch() {
    }

    public void dismissAuthPage() {
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setSettingsListener(SettingsListener listener) {
        settingsListener = listener;
    }

    public void setLogEnabled(boolean enabled) {
    }

    public void setAuthAnimation(boolean enabled) {
    }

    public void setCheckBoxValue(boolean checked) {
        checkBoxChecked = checked;
    }
}
