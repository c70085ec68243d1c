/*
 * Turns a policy sentence marked with '#' into a TextView holding three tappable links, each
 * opening AccountPolicyActivity with the link's text as title and a policy URL. The URLs sit in
 * mutable static fields, a default set and a CN set. The click handlers read these fields only
 * when tapped, so a setter call takes effect on the next tap even for text already shown.
 * setAccountPolicyText works out span offsets from the split segments and attaches the spans, and
 * every click goes through startPolicyActivity.
 */
package com.pelnemex.account.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnemex.account.R;
import com.pelnemex.account.ui.activity.AccountPolicyActivity;
import com.pelnemex.account.ui.helper.ActivityLaunchHelper;
import com.pelnemex.common.LocalEnvUtil;

public class AccountPolicyUtil {
    private static String TAG = "AccountPolicyUtil";
    /**
     * These static fields are not final and are read when a link is tapped, not when the spans are
     * built.
     */
    private static String terms_url = "https://www.vendor.example/terms";
    private static String privacy_url = "https://www.vendor.example/privacy";
    private static String cookies_url = "https://www.vendor.example/cookies-policy";

    private static String terms_url_cn = "https://www.vendor-cn.example/terms";
    private static String privacy_url_cn = "https://www.vendor-cn.example/privacy";
    private static String cookies_url_cn = "https://www.vendor-cn.example/cookies-policy";

    public static String getTerms_url() {
        return terms_url;
    }

    public static String getPrivacy_url() {
        return privacy_url;
    }

    public static String getCookies_url() {
        return cookies_url;
    }

    public static String getTerms_url_cn() {
        return terms_url_cn;
    }

    public static String getPrivacy_url_cn() {
        return privacy_url_cn;
    }

    public static String getCookies_url_cn() {
        return cookies_url_cn;
    }

    /**
     * The setters change global state shared by every policy view and do no validation.
     */
    public static void setTerms_url(String terms_url) {
        AccountPolicyUtil.terms_url = terms_url;
    }

    public static void setPrivacy_url(String privacy_url) {
        AccountPolicyUtil.privacy_url = privacy_url;
    }

    public static void setCookies_url(String cookies_url) {
        AccountPolicyUtil.cookies_url = cookies_url;
    }

    public static void setTerms_url_cn(String terms_url_cn) {
        AccountPolicyUtil.terms_url_cn = terms_url_cn;
    }

    public static void setPrivacy_url_cn(String privacy_url_cn) {
        AccountPolicyUtil.privacy_url_cn = privacy_url_cn;
    }

    public static void setCookies_url_cn(String cookies_url_cn) {
        AccountPolicyUtil.cookies_url_cn = cookies_url_cn;
    }

    public static void setAccountPolicyText(final Activity activity, TextView tvPolicy) {
        // Uses the default policy string from the resources.
        setAccountPolicyText(activity, tvPolicy, activity.getResources().getString(R.string.account_policy));
    }

    /** The same for a policy line given in full (such as one in another language). */
    public static void setAccountPolicyText(final Activity activity, TextView tvPolicy, final String policyText) {
        // The policy text is split by '#'; segments 1, 3 and 5 are the clickable links
        final String[] splitTexts = policyText.split("#");
        // Fewer than six segments means fewer than five '#' markers. Because split drops trailing
        // empty strings, "a#b#c#d#e#" also gives only five. In that case the TextView is left
        // untouched.
        if (splitTexts.length < 6) {
            return;
        }
        // The shown text has every '#' removed, so offsets are running sums of segment lengths.
        // For "Agree to #Terms#, #Privacy# and #Cookies#." the links span 9–14, 16–23 and 28–35.
        // Segments after index 5 stay as plain text.
        String plainText = policyText.replace("#", "");

        int p1_start = splitTexts[0].length();
        int p1_end = p1_start + splitTexts[1].length();
        int p3_start = p1_end + splitTexts[2].length();
        int p3_end = p3_start + splitTexts[3].length();
        int p5_start = p3_end + splitTexts[4].length();
        int p5_end = p5_start + splitTexts[5].length();
        // The colour is resolved once and shared by all three spans.
        final int color = activity.getResources().getColor(R.color.account_dominant_color);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(plainText);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The region is checked on each tap. The title is the tapped segment's own text.
                if (LocalEnvUtil.isCN()) {
                    startPolicyActivity(activity, splitTexts[1], terms_url_cn);
                } else {
                    startPolicyActivity(activity, splitTexts[1], terms_url);
                }

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Applies the link colour and underline, then asks the view to redraw.
                ds.setColor(color);
                ds.setUnderlineText(true);
                tvPolicy.postInvalidate();
            }

        }, p1_start, p1_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The privacy link uses segment 3 for its title and its range.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (LocalEnvUtil.isCN()) {
                    startPolicyActivity(activity, splitTexts[3], privacy_url_cn);
                } else {
                    startPolicyActivity(activity, splitTexts[3], privacy_url);
                }

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(true);
                tvPolicy.postInvalidate();
            }

        }, p3_start, p3_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The cookies link uses segment 5 for its title and its range.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (LocalEnvUtil.isCN()) {
                    startPolicyActivity(activity, splitTexts[5], cookies_url_cn);
                } else {
                    startPolicyActivity(activity, splitTexts[5], cookies_url);
                }

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(true);
                tvPolicy.postInvalidate();
            }

        }, p5_start, p5_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPolicy.setText(spannableStringBuilder);
        // Without LinkMovementMethod, taps on the ClickableSpans are not dispatched.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Puts the title and URL into the intent under fixed keys and leaves the actual launch to
     * ActivityLaunchHelper.
     */
    public static void startPolicyActivity(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, AccountPolicyActivity.class);
        intent.putExtra("title_key", title);
        intent.putExtra("url_key", url);
        ActivityLaunchHelper.startActivityWithAnimation(activity, intent);
    }
}
