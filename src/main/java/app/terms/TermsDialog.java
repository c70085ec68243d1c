/*
 * Shows a dialog that cannot be cancelled and turns two title strings in its body text into
 * coloured links to the terms and privacy pages. createContentView inflates the layout and passes
 * it to highlightTerms, which builds the spans and wires up the agree and exit buttons. Agreeing
 * stores a flag that TermsPrefs.isTermsDialogNeeded reads on later launches, then dismisses the
 * dialog and notifies the callback.
 */
package app.terms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelnemex.common.LocalEnvUtil;
import com.pelnemex.common.SpUtils;
import com.pelnemex.common.business.api.AppConfig;
import com.pelnemex.common.function.DeviceInfoUtil;
import com.pelnemex.lightpdf.GlobalApplication;
import com.pelnemex.lightpdf.R;

import policy.LoginTextProvider;

public class TermsDialog extends BaseDialog<TermsDialog> {
    /**
     * These strings are resolved once, at class load, through the application context, so that
     * context must exist before this class is first used. The same strings are then searched for
     * in the layout text.
     */
    private static final String termsOfServiceText = GlobalApplication.getAppContext().getString(R.string.terms_of_service_full);
    private static final String privacyPolicyText = GlobalApplication.getAppContext().getString(R.string.terms_privacy_policy_full);
    private static final int accentColor = Color.parseColor("#579CFF");
    /**
     * The click handlers cast this context to Activity, so callers must pass an Activity or a
     * click throws ClassCastException.
     */
    private Context context;
    private AgreeCallback callback;

    public TermsDialog(Context context, AgreeCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public View createContentView() {
        setWidthScale(0.85f);
        View view = View.inflate(context, R.layout.dialog_terms, null);
        // With cancelling turned off, the only ways out of the dialog are the agree and exit
        // buttons set up in highlightTerms.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        highlightTerms(view);
        return view;
    }

    @Override
    public void prepareView() {
    }

    private void highlightTerms(View view) {
        TextView termsView = view.findViewById(R.id.tv_content);
        // The '#' markers are stripped before searching, so the offsets found refer to the cleaned
        // string that is later set back on the view.
        String strContent = termsView.getText().toString().replace("#", "");
        // indexOf returns only the first match, or -1 when the title is absent. For example, in
        // "See ABC now" a title "ABC" starts at 4, and its span covers offsets 4 to 7.
        int termsStart = strContent.indexOf(termsOfServiceText);
        int privacyStart = strContent.indexOf(privacyPolicyText);
        Log.d("TAG", "strContent:" + strContent);
        Log.d("TAG", "pos1:" + termsStart);
        Log.d("TAG", "pos2:" + privacyStart);
        SpannableString sps = new SpannableString(strContent);
        if (termsStart != -1) {
            sps.setSpan(new ForegroundColorSpan(accentColor), termsStart, (termsStart + termsOfServiceText.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sps.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View widget) {
                    String title = context.getString(R.string.terms_of_service);
                    if (LocalEnvUtil.isCN()) {
                        LoginTextProvider.openWebPage((Activity) context, title, "https://www.vendor-cn.example/pdf-converter-terms");
                    } else {
                        LoginTextProvider.openWebPage((Activity) context, title, "https://www.vendor.example/pdf-converter-terms");
                    }
                }
            }, termsStart, (termsStart + termsOfServiceText.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (privacyStart != -1) {
            sps.setSpan(new ForegroundColorSpan(accentColor), privacyStart, (privacyStart + privacyPolicyText.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sps.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View widget) {
                    String title = context.getString(R.string.terms_privacy_policy);
                    LoginTextProvider.openWebPage((Activity) context, title, "https://www.vendor-cn.example/pdf-converter-privacy");
                }
            }, privacyStart, (privacyStart + privacyPolicyText.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        termsView.setText(sps);
        termsView.setHighlightColor(Color.WHITE);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the coloured
        // ranges would not respond.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.tv_agree).setOnClickListener((v) -> onAgreeClicked(v));
        view.findViewById(R.id.tv_exit).setOnClickListener((v) -> exitApp(v));
    }

    private void onAgreeClicked(View v) {
        TermsPrefs.markTermsShown(v.getContext());
        dismiss();
        if (callback != null)
            callback.onAgree();
    }

    // Declining the terms terminates the process.
    private static void exitApp(View v) {
        // Nothing is written before the exit, so the stored agree flag is left as it was.
        System.exit(0);
    }

    public interface AgreeCallback {
        void onAgree();
    }

    public static class TermsPrefs {
        // Needed on mainland builds outside the Google Play channel until the user has agreed once.
        public static boolean isTermsDialogNeeded(Context ctx) {
            // The key defaults to true when it has never been written, so a fresh install on a
            // matching build gets the dialog until markTermsShown stores false.
            return !"chn-googleplay".equals(DeviceInfoUtil.getAppMetaData(ctx, "category"))
                    && LocalEnvUtil.isCN()
                    && AppConfig.distribution().isMainland()
                    && SpUtils.getBoolean(ctx, "key_flag_show_terms_dialog", true);
        }

        public static void markTermsShown(Context ctx) {
            SpUtils.putBoolean(ctx, "key_flag_show_terms_dialog", false);
        }
    }
}
