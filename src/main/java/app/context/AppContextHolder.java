package app.context;

import android.content.Context;

import com.pelnemex.common.business.api.AppConfig;
import com.pelnemex.lightpdf.GlobalApplication;

/**
 * The app's context and the product settings that the payment requests carry: the product id and
 * app type from the build's settings (AppConfig), and whether payments go to the sandbox (the
 * debug build).
 */
public class AppContextHolder {
    private static final AppContextHolder INSTANCE = new AppContextHolder();

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    public static Context getContext() {
        return GlobalApplication.getAppContext();
    }

    public String getProductId() {
        return AppConfig.meta().getProId();
    }

    public String getAppType() {
        return AppConfig.meta().getAppType();
    }

    /** The install's attribution id from an ad tracker; this build has none, so null. */
    public String getAttributionId() {
        return null;
    }

    public boolean isSandbox() {
        return AppConfig.meta().isDebug();
    }
}
