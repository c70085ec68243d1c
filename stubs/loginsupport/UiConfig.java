/*
 * Stand-in for the one-key (operator) login SDK's page configuration, which no registry serves: the
 * builder keeps each setting by the name it was set under, and the custom views with their click
 * handlers.
 */
package loginsupport;

import android.content.Context;
import android.view.View;

import logincore.LoginCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UiConfig {
    public interface CustomViewListener {
        void onClick(Context context, View view);
    }

    /** A view the app adds to the page; finishOnClick closes the page when it is tapped. */
    public static class CustomView {
        public final View view;
        public final boolean finishOnClick;
        public final boolean inTitleBar;
        public final CustomViewListener listener;

        CustomView(View view, boolean finishOnClick, boolean inTitleBar, CustomViewListener listener) {
            this.view = view;
            this.finishOnClick = finishOnClick;
            this.inTitleBar = inTitleBar;
            this.listener = listener;
        }
    }

    /** The page when it is shown as a dialog. */
    public static class AuthDialog {
        /**
         * In this stub, cancel only calls LoginCore.dismissAuthPage, whose body is empty, so no
         * dialog is closed. In the SDK, cancelling the dialog closes the auth page.
         */
        public void cancel() {
            LoginCore.getInstance().dismissAuthPage();
        }
    }

    public final Map<String, List<Object>> settings;
    public final List<CustomView> customViews;
    public final AuthDialog dialog = new AuthDialog();

    private UiConfig(UiConfigBuilder builder) {
        settings = builder.settings;
        customViews = builder.customViews;
    }

    public static class UiConfigBuilder {
        private final Map<String, List<Object>> settings = new LinkedHashMap<>();
        private final List<CustomView> customViews = new ArrayList<>();

        private UiConfigBuilder put(String name, Object[] values) {
            settings.put(name, Arrays.asList(values));
            return this;
        }

        public UiConfigBuilder addCustomView(View view, boolean finishOnClick, boolean inTitleBar, CustomViewListener listener) {
            customViews.add(new CustomView(view, finishOnClick, inTitleBar, listener));
            return this;
        }

        /**
         * Each setter only records its arguments as a list under its own name, and a second call
         * with the same name replaces the first. No auth page is laid out from these settings in
         * this stub, whereas the SDK builds its page from this configuration.
         */
        public UiConfigBuilder isFullScreen(Object... values) { return put("isFullScreen", values); }
        public UiConfigBuilder setAgreementChecked(Object... values) { return put("setAgreementChecked", values); }
        public UiConfigBuilder setLogoTopMargin(Object... values) { return put("setLogoTopMargin", values); }
        public UiConfigBuilder setLogoDrawable(Object... values) { return put("setLogoDrawable", values); }
        public UiConfigBuilder setLogoWidth(Object... values) { return put("setLogoWidth", values); }
        public UiConfigBuilder setLogoHeight(Object... values) { return put("setLogoHeight", values); }
        public UiConfigBuilder setSloganMarginTop(Object... values) { return put("setSloganMarginTop", values); }
        public UiConfigBuilder setSloganTextSize(Object... values) { return put("setSloganTextSize", values); }
        public UiConfigBuilder setSloganVisible(Object... values) { return put("setSloganVisible", values); }
        public UiConfigBuilder setSloganColor(Object... values) { return put("setSloganColor", values); }
        public UiConfigBuilder setNumberMarginTop(Object... values) { return put("setNumberMarginTop", values); }
        public UiConfigBuilder setNumberVisible(Object... values) { return put("setNumberVisible", values); }
        public UiConfigBuilder setNumberTextSize(Object... values) { return put("setNumberTextSize", values); }
        public UiConfigBuilder setNumberColor(Object... values) { return put("setNumberColor", values); }
        public UiConfigBuilder setBrandMarginTop(Object... values) { return put("setBrandMarginTop", values); }
        public UiConfigBuilder setBrandTextSize(Object... values) { return put("setBrandTextSize", values); }
        public UiConfigBuilder setBrandText(Object... values) { return put("setBrandText", values); }
        public UiConfigBuilder setButtonWidth(Object... values) { return put("setButtonWidth", values); }
        public UiConfigBuilder setButtonTextColor(Object... values) { return put("setButtonTextColor", values); }
        public UiConfigBuilder setButtonHeight(Object... values) { return put("setButtonHeight", values); }
        public UiConfigBuilder setButtonBackground(Object... values) { return put("setButtonBackground", values); }
        public UiConfigBuilder setPrivacyVisible(Object... values) { return put("setPrivacyVisible", values); }
        public UiConfigBuilder setPrivacyPadding(Object... values) { return put("setPrivacyPadding", values); }
        public UiConfigBuilder setButtonCornerRadius(Object... values) { return put("setButtonCornerRadius", values); }
        public UiConfigBuilder setPrivacyCheckboxPadding(Object... values) { return put("setPrivacyCheckboxPadding", values); }
        public UiConfigBuilder setCheckedIcon(Object... values) { return put("setCheckedIcon", values); }
        public UiConfigBuilder setUncheckedIcon(Object... values) { return put("setUncheckedIcon", values); }
        public UiConfigBuilder setAgreementMarginTop(Object... values) { return put("setAgreementMarginTop", values); }
        public UiConfigBuilder setAgreementClickable(Object... values) { return put("setAgreementClickable", values); }
        public UiConfigBuilder setBackPressEnabled(Object... values) { return put("setBackPressEnabled", values); }
        public UiConfigBuilder setAgreementTextSize(Object... values) { return put("setAgreementTextSize", values); }
        public UiConfigBuilder setDialogMode(Object... values) { return put("setDialogMode", values); }
        public UiConfigBuilder setCloseVisible(Object... values) { return put("setCloseVisible", values); }
        public UiConfigBuilder setToast(Object... values) { return put("setToast", values); }
        public UiConfigBuilder setToastEnabled(Object... values) { return put("setToastEnabled", values); }
        public UiConfigBuilder setProtocolTextSize(Object... values) { return put("setProtocolTextSize", values); }
        public UiConfigBuilder setPrivacyColors(Object... values) { return put("setPrivacyColors", values); }
        public UiConfigBuilder setPrivacyStart(Object... values) { return put("setPrivacyStart", values); }
        public UiConfigBuilder setPrivacyEnd(Object... values) { return put("setPrivacyEnd", values); }
        public UiConfigBuilder setAgreementUnderline(Object... values) { return put("setAgreementUnderline", values); }
        public UiConfigBuilder setPrivacyText(Object... values) { return put("setPrivacyText", values); }
        public UiConfigBuilder setFullScreen(Object... values) { return put("setFullScreen", values); }
        public UiConfigBuilder setPrivacyChecked(Object... values) { return put("setPrivacyChecked", values); }
        public UiConfigBuilder setCheckBoxMargins(Object... values) { return put("setCheckBoxMargins", values); }
        public UiConfigBuilder setCheckBoxSize(Object... values) { return put("setCheckBoxSize", values); }
        public UiConfigBuilder setCheckBoxOffset(Object... values) { return put("setCheckBoxOffset", values); }
        public UiConfigBuilder setUncheckedImage(Object... values) { return put("setUncheckedImage", values); }
        public UiConfigBuilder setCheckedImage(Object... values) { return put("setCheckedImage", values); }
        public UiConfigBuilder setNavigationHidden(Object... values) { return put("setNavigationHidden", values); }
        public UiConfigBuilder setPrivacyTextSize(Object... values) { return put("setPrivacyTextSize", values); }
        public UiConfigBuilder setPrivacyGravityLeft(Object... values) { return put("setPrivacyGravityLeft", values); }
        public UiConfigBuilder setPrivacyOffsetX(Object... values) { return put("setPrivacyOffsetX", values); }
        public UiConfigBuilder setPrivacyUnderline(Object... values) { return put("setPrivacyUnderline", values); }
        public UiConfigBuilder setCheckBoxClickable(Object... values) { return put("setCheckBoxClickable", values); }
        public UiConfigBuilder setPrivacyToast(Object... values) { return put("setPrivacyToast", values); }
        public UiConfigBuilder setPrivacyToastEnabled(Object... values) { return put("setPrivacyToastEnabled", values); }
        public UiConfigBuilder setLogoHidden(Object... values) { return put("setLogoHidden", values); }
        public UiConfigBuilder setPrivacyOffsetBottom(Object... values) { return put("setPrivacyOffsetBottom", values); }
        public UiConfigBuilder setPrivacyNameQuoted(Object... values) { return put("setPrivacyNameQuoted", values); }
        public UiConfigBuilder setNumberOffsetY(Object... values) { return put("setNumberOffsetY", values); }
        public UiConfigBuilder setNumberBold(Object... values) { return put("setNumberBold", values); }
        public UiConfigBuilder setSloganOffsetY(Object... values) { return put("setSloganOffsetY", values); }
        public UiConfigBuilder setSloganHidden(Object... values) { return put("setSloganHidden", values); }
        public UiConfigBuilder setSloganTextColor(Object... values) { return put("setSloganTextColor", values); }
        public UiConfigBuilder setLoginButtonOffsetY(Object... values) { return put("setLoginButtonOffsetY", values); }
        public UiConfigBuilder setLoginButtonTextSize(Object... values) { return put("setLoginButtonTextSize", values); }
        public UiConfigBuilder setLoginButtonText(Object... values) { return put("setLoginButtonText", values); }
        public UiConfigBuilder setLoginButtonWidth(Object... values) { return put("setLoginButtonWidth", values); }
        public UiConfigBuilder setLoginButtonTextColor(Object... values) { return put("setLoginButtonTextColor", values); }
        public UiConfigBuilder setLoginButtonHeight(Object... values) { return put("setLoginButtonHeight", values); }
        public UiConfigBuilder setLoginButtonBackground(Object... values) { return put("setLoginButtonBackground", values); }
        public UiConfig build() {
            return new UiConfig(this);
        }
    }
}
