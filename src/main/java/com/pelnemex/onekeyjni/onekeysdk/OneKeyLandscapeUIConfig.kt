/*
 * Builds the UiConfig for the landscape one-key login screen by reading dimension resources and
 * stacking them into a chain of top offsets, so each element's position is measured from the
 * screen top. It fits the app logo into a fixed box while keeping its aspect ratio. It then
 * creates the custom views (a corner image, the title, the last-login tip and the secondary
 * button) and a toast, and passes them with the computed sizes to UiConfig.UiConfigBuilder. Three
 * private helpers read colors, drawables and sizes from the context's resources. App state is read
 * through AppInitializer and ChannelSettings on every call, and every call creates new views.
 */
package com.pelnemex.onekeyjni.onekeysdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.pelnemex.account.ui.widget.LastTimeTipView
import com.pelnemex.account.ui.widget.PrivacyToastView
import com.pelnemex.account.ui.widget.TextViewAlign
import com.pelnemex.common.dp2px
import com.pelnemex.common.px2dp
import com.pelnemex.common.safeStartActivity
import loginsupport.UiConfig
import accountevent.AccountEvents
import login.ActivityResultHelper
import app.channel.ChannelSettings
import app.login.LocalizedResources
import policy.LoginTextProvider
import res.ColorRes
import res.DimenRes
import res.DrawableRes
import res.StringRes
import app.startup.AppInitializer

/**
 * Builds the landscape one-key login layout. isProtect switches the secondary button text, which
 * last-login flag is checked and the extras sent; dialogMode is only passed through.
 */
fun getLandscapeDefaultUIConfig(dialogMode: Boolean = false, isProtect: Boolean = false): UiConfig {
    // Every view and the toast below are created with this context, and the dimension, drawable
    // and color lookups go through it as well.
    val context = AppInitializer.getContext()

    // Strings are read from this Resources object, while dimensions, drawables and colors still
    // come from context.
    val resources: Resources = LocalizedResources.getSimplifiedChineseResources(context)

    // This flag drives two things: whether the corner image view is shown, and whether the
    // agreement starts out checked.
    val isAgreementInCheckboxLeft = isProtect || AppInitializer.getInstance().isAutoUpdate()

    // Every size read through getDimensionSize has been passed through px2dp. View LayoutParams
    // therefore wrap these sizes in dp2px again, while the builder setters receive them
    // unconverted.
    val checkbox_margin_right = getDimensionSize(context, DimenRes.checkbox_margin_right)
    val logo_view_padding_vertical = getDimensionSize(context, DimenRes.logo_view_padding_vertical)
    val checkbox_margin = getDimensionSize(context, DimenRes.checkbox_margin)
    val logo_view_margin_top = getDimensionSize(context, DimenRes.logo_view_margin_top)
    val checkbox_size = getDimensionSize(context, DimenRes.checkbox_size)
    val logo_view_padding_horizontal = getDimensionSize(context, DimenRes.logo_view_padding_horizontal)
    val logo_view_margin_left = getDimensionSize(context, DimenRes.logo_view_margin_left)
    //logo距离屏幕顶部的距离
    val logo_top_offset = getDimensionSize(context, DimenRes.logo_margin_top) + getDimensionSize(context, DimenRes.logo_top_extra)
    // The offsets add up along the chain. For example, if logo_top_offset is 40 and
    // title_margin_top is 10, title_top_offset is 50; the number offset is also based on the logo
    // offset, the slogan offset on the number offset, and so on down to privacy.
    val title_top_offset = getDimensionSize(context, DimenRes.title_margin_top) + logo_top_offset
    val number_top_offset = getDimensionSize(context, DimenRes.number_margin_top) + logo_top_offset
    val slogan_top_offset = getDimensionSize(context, DimenRes.slogan_margin_top) + number_top_offset

    //按钮距离屏幕顶部的距离
    val btn_top_offset = getDimensionSize(context, DimenRes.login_button_margin_top) + slogan_top_offset
    // Each tip offset subtracts a gap from the offset of the button it belongs to, so the tip sits
    // above that button. For example, 200 − 12 gives a top margin of 188.
    val last_tip_login_offset = btn_top_offset - getDimensionSize(context, DimenRes.last_time_tip_offset_login)
    val other_btn_top_offset = getDimensionSize(context, DimenRes.other_login_margin_top) + btn_top_offset
    val last_tip_other_offset = other_btn_top_offset - getDimensionSize(context, DimenRes.last_time_tip_offset_other)
    val privacy_top_offset = getDimensionSize(context, DimenRes.privacy_margin_top) + other_btn_top_offset

    // toast 距离顶部的距离
    val toast_top_offset = other_btn_top_offset + getDimensionSize(context, DimenRes.toast_margin_top)
    getDimensionSize(context, DimenRes.spare_offset)
    getDimensionSize(context, DimenRes.spare_margin)

    //按钮背景
    val btnBackground = getDrawableCompat(context, DrawableRes.dialog_button_bg)
    val btn_width = getDimensionSize(context, DimenRes.login_button_width)
    val btn_height = getDimensionSize(context, DimenRes.login_button_height)

    //APP logo
    val appLogoDrawable: Drawable
    val logoId = AppInitializer.getInstance().logoResId
    // A logoResId of 0 selects the application icon; any other value is used as a drawable id.
    appLogoDrawable = if (logoId == 0) {
        getDrawableCompat(context, context.applicationInfo.icon)
    } else {
        getDrawableCompat(context, logoId)
    }

    // Drawables with no intrinsic size report a height of 0 or less, so the ratio falls back to 1
    // to avoid dividing by that value.
    val logo_hw_ratio: Float = if (appLogoDrawable.intrinsicHeight > 0) {
        appLogoDrawable.intrinsicWidth * 1.0f / appLogoDrawable.intrinsicHeight
    } else {
        1f
    }
    var newLogo_width = getDimensionSize(context, DimenRes.logo_width)
    val logo_height = getDimensionSize(context, DimenRes.logo_height)
    //logo长宽限制
    val max_logo_HW_ratio = 1.0f * newLogo_width.toFloat() / logo_height.toFloat()
    val newLogo_height: Int
    // The logo is fitted to whichever side of the box it reaches first. With an 80×40 box (ratio
    // 2), a 100×25 drawable (ratio 4) becomes 80×20, and logoHeight_diff is (40−20)/2=10. A 30×30
    // drawable (ratio 1) becomes 40×40 instead, and the diff is 0.
    if (logo_hw_ratio > max_logo_HW_ratio) {
        newLogo_height = (newLogo_width.toFloat() / logo_hw_ratio).toInt()
    } else {
        newLogo_width = (logo_height.toFloat() * logo_hw_ratio).toInt()
        newLogo_height = logo_height
    }
    // half of the height lost by fitting the logo, used to keep it vertically centered
    val logoHeight_diff = (logo_height - newLogo_height) / 2

    //标题大小
    val expiredServiceTitleSize = getDimensionSize(context, DimenRes.title_text_size).toFloat()

    //标题
    val title = TextViewAlign(context)
    title.gravity = Gravity.CENTER
    title.setTextColor(Color.parseColor("#2D2D33"))
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, expiredServiceTitleSize)
    // sloganResId is used as a string resource id; 0 hides the title and leaves title_width at 0.
    val titleStringId = AppInitializer.getInstance().sloganResId
    var title_width = 0.0f
    if (titleStringId != 0) {
        title.text = resources.getString(titleStringId)
        val textPaint = TextPaint()
        // The title is measured at dp2px of its text size, so the comparison below is between the
        // text width and the logo width on the same converted scale.
        textPaint.textSize = dp2px(expiredServiceTitleSize).toFloat()
        title_width = textPaint.measureText(title.text as String)
    } else {
        title.visibility = View.GONE
    }
    val titleParams: RelativeLayout.LayoutParams
    // A title wider than the fitted logo gets the button width and no justification. A title that
    // fits is laid out at the logo width and is justified.
    if (title_width > dp2px(newLogo_width)) {
        title.setTextJustifyAlign(false)
        titleParams = RelativeLayout.LayoutParams(dp2px(btn_width), RelativeLayout.LayoutParams.WRAP_CONTENT)
    } else {
        title.setTextJustifyAlign(true)
        titleParams = RelativeLayout.LayoutParams(dp2px(newLogo_width), RelativeLayout.LayoutParams.WRAP_CONTENT)
    }

    titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
    // The fitting gap is subtracted here, while the builder adds the same gap to the logo's top
    // margin.
    titleParams.setMargins(0, dp2px(title_top_offset) - dp2px(logoHeight_diff), 0, 0)

    title.layoutParams = titleParams

    val logoImageView = ImageView(context)
    // This corner view shows a fixed drawable rather than appLogoDrawable. FIT_XY stretches that
    // drawable to the logo_view width and height, inside the padding.
    logoImageView.setImageResource(DrawableRes.default_logo_expired)

    logoImageView.setPadding(dp2px(logo_view_padding_horizontal), dp2px(logo_view_padding_vertical), dp2px(logo_view_padding_horizontal), dp2px(logo_view_padding_vertical))

    logoImageView.scaleType = ImageView.ScaleType.FIT_XY

    val logoWidth = getDimensionSize(context, DimenRes.logo_view_width)
    val logoHeight = getDimensionSize(context, DimenRes.logo_view_height)
    val logoParams = RelativeLayout.LayoutParams(
        dp2px(logoWidth),
        dp2px(logoHeight)
    )

    logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
    logoParams.setMargins(dp2px(logo_view_margin_left), dp2px(logo_view_margin_top), 0, 0)
    logoImageView.layoutParams = logoParams
    // The corner view appears only when isAgreementInCheckboxLeft is true.
    logoImageView.visibility = if (isAgreementInCheckboxLeft) View.VISIBLE else View.GONE

    // tip marking the login method used last time
    val lastTimeToast = LastTimeTipView(context)
    val lastTimeText = resources.getString(StringRes.account_login_last_time)
    lastTimeToast.setLastTimeText(lastTimeText)
    val toastParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    toastParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
    // The branches are checked in order and the first match wins. Without isProtect, a one-key
    // last login places the tip above the one-key button, and a last login by another method
    // places it above the secondary button. With isProtect, only the protected flag is checked. In
    // every other case the tip is hidden.
    if (!isProtect && ChannelSettings.isLastLoginOneKey()) {
        toastParams.setMargins(0, dp2px(last_tip_login_offset), 0, 0)
        lastTimeToast.visibility = View.VISIBLE
    } else if (!isProtect && ChannelSettings.isLastLoginOther()) {
        toastParams.setMargins(0, dp2px(last_tip_other_offset), 0, 0)
        lastTimeToast.visibility = View.VISIBLE
    } else if (isProtect && ChannelSettings.isLastLoginOtherProtected()) {
        toastParams.setMargins(0, dp2px(last_tip_other_offset), 0, 0)
        lastTimeToast.visibility = View.VISIBLE
    } else {
        lastTimeToast.visibility = View.GONE
    }
    lastTimeToast.layoutParams = toastParams

    val otherLoginTv = TextView(context)

    // The same secondary button reads as quick login in protect mode and as another account
    // otherwise.
    if (isProtect) {
        otherLoginTv.text = resources.getString(StringRes.quick_login_for_landscape)
    } else {
        otherLoginTv.text = resources.getString(StringRes.other_account_for_landscape)
    }

    otherLoginTv.gravity = Gravity.CENTER
    otherLoginTv.setTextColor(Color.parseColor("#2D2D33"))
    otherLoginTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDimensionSize(context, DimenRes.other_login_text_size).toFloat())
    otherLoginTv.setBackgroundResource(DrawableRes.dialog_button_bg_nofill)
    val loginParams = RelativeLayout.LayoutParams(dp2px(btn_width), dp2px(btn_height))

    loginParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
    loginParams.setMargins(0, dp2px(other_btn_top_offset), 0, 0)

    otherLoginTv.layoutParams = loginParams

    // create the landscape toast.
    val toast = Toast(context)

    val privacyToast = PrivacyToastView(context)
    toast.view = privacyToast
    // The horizontal offset uses the raw pixel size of the padding dimension, not px2dp and dp2px.
    // The vertical offset converts toast_top_offset with dp2px.
    toast.setGravity(Gravity.TOP or Gravity.START, context.resources.getDimensionPixelSize(DimenRes.logo_view_padding_horizontal), dp2px(toast_top_offset))
    toast.duration = Toast.LENGTH_LONG

    // Both click callbacks below cancel this shared toast before acting, so the privacy toast does
    // not stay on screen after the user leaves through either view.
    val builder = UiConfig.UiConfigBuilder()
        .isFullScreen(true)
        .addCustomView(logoImageView, true, false, { _, _ ->
            ActivityResultHelper.post(AccountEvents.LoginEvent(false, "quicklogin"))
            // A click on the corner view posts a LoginEvent(false, "quicklogin") through
            // ActivityResultHelper and then dismisses the toast.
            toast.cancel()
        })
        .setAgreementChecked(isAgreementInCheckboxLeft)
        .setLogoTopMargin(logo_top_offset + logoHeight_diff)
        .setLogoDrawable(appLogoDrawable)
        .setLogoWidth(newLogo_width)
        .setLogoHeight(newLogo_height)
        .addCustomView(title, false, false, { _, _ -> })
        .setSloganMarginTop(number_top_offset)
        .setSloganTextSize(getDimensionSize(context, DimenRes.number_text_size))
        .setSloganVisible(true)
        .setSloganColor(Color.parseColor("#2D2D33"))
        .setNumberMarginTop(slogan_top_offset)
        .setNumberVisible(false)
        .setNumberTextSize(getDimensionSize(context, DimenRes.slogan_text_size))
        .setNumberColor(Color.parseColor("#8C8B99"))
        .setBrandMarginTop(btn_top_offset)
        .setBrandTextSize(getDimensionSize(context, DimenRes.other_login_text_size))
        .setBrandText(resources.getString(StringRes.account_for_landscape))
        .setButtonWidth(btn_width)
        .setButtonTextColor(Color.WHITE)
        .setButtonHeight(btn_height)
        .setButtonBackground(btnBackground)
        .addCustomView(lastTimeToast, false, false, { _, _ -> })
        .addCustomView(otherLoginTv, false, false, { clickContext, _ ->
            toast.cancel()
            val intent = Intent()
            // The target is built from the clicked context's package name plus
            // ".AccountHostActivity". It is started through safeStartActivity.
            intent.component = ComponentName(clickContext.packageName, clickContext.packageName + ".AccountHostActivity")
            // Only protect mode adds the privacy-affirm method and the other-phone flag. Without
            // protect mode the activity is opened with no extras.
            if (isProtect) {
                intent.putExtra("extra_method", "extra_privacy_affirm")
                intent.putExtra("extra_other_phone_login", true)
            }
            clickContext.safeStartActivity(intent)
        })
        .setPrivacyVisible(false)
        .setPrivacyPadding(checkbox_margin, checkbox_margin, checkbox_margin_right, checkbox_margin)
        .setButtonCornerRadius(checkbox_size, checkbox_size)
        .setUncheckedIcon(getDrawableCompat(context, DrawableRes.switch_close))
        .setCheckedIcon(getDrawableCompat(context, DrawableRes.switch_open))
        .setAgreementMarginTop(privacy_top_offset)
        .setAgreementClickable(true)
        .setBackPressEnabled(true)
        .setDialogMode(dialogMode)
        .setCloseVisible(true)
        .setToast(toast)
        .setToastEnabled(true)
        .setProtocolTextSize(getDimensionSize(context, DimenRes.privacy_text_size))
        .setPrivacyColors(Color.parseColor("#8C8B99"), getColorCompat(context, ColorRes.purpleColor))
        .setPrivacyStart(resources.getString(StringRes.auth_agreement_for_landscape), LoginTextProvider.getFirstAgreementUrl())
        .setPrivacyEnd(resources.getString(StringRes.second_agreement_for_landscape), LoginTextProvider.getSecondAgreementUrl())
        .setAgreementUnderline(false)
        .setPrivacyText(resources.getString(StringRes.privacy_prefix_for_landscape), "、", resources.getString(StringRes.privacy_conjunction_for_landscape), "", "")

    // The returned UiConfig is built from the builder chain above.
    return builder.build()
}

private fun getColorCompat(context: Context, resId: Int): Int {
    // From API 23 the overload with a null theme is used; older versions fall back to the
    // single-argument call.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        context.resources.getColor(resId, null)
    } else {
        context.resources.getColor(resId)
    }
}

private fun getDrawableCompat(context: Context, resId: Int): Drawable {
    // Passing a null theme loads the drawable without applying any theme attributes.
    return context.resources.getDrawable(resId, null)
}

private fun getDimensionSize(context: Context, resId: Int): Int {
    // The size is read as whole pixels and then returned through px2dp, which is the unit every
    // caller in this file expects.
    return px2dp(context.resources.getDimensionPixelSize(resId))
}
