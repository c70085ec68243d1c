/*
 * Builds the one-key phone binding screen configuration for the UI SDK's `UiConfig` builder from
 * the unprefixed dimension resources. Dimensions are read as dp integers. A possible upward shift
 * is computed when the content is taller than the space between the status and navigation bars.
 * That shift and a chain of gaps then fix the vertical offsets of the title, subtitle, number,
 * slogan, login button, replace button and privacy toast. The custom views and toast are created
 * and passed to the builder with click handlers. The handlers cancel the toast, post a close event
 * or launch the binder activity with the function's arguments.
 */
package com.pelnemex.onekeyjni.onekeysdk

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.ui.widget.PrivacyToastView
import com.pelnemex.common.dp2px
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.getScreenHeight
import com.pelnemex.common.px2dp
import com.pelnemex.common.safeStartActivity
import loginsupport.UiConfig
import app.login.LocalizedResources
import resources.ColorRes
import resources.DimenRes
import resources.DrawableRes
import resources.StringRes
import app.startup.AppInitializer
import statusbar.StatusBarUtil

/**
 * Each call builds fresh views and a fresh toast bound to the application context. The bind
 * arguments are only captured for the replace-button handler, and `force` also decides close-icon
 * visibility.
 */
fun getBindingDefaultUIConfig(
    oauthId: String,
    userId: String,
    token: String,
    force: Boolean = false,
    showLegacyHeader: Boolean = false
): UiConfig {
    // Text comes from `simplifiedChineseResources`, while sizes, colors and drawables use
    // `context` directly.
    val context = AppInitializer.getContext()
    val simplifiedChineseResources = LocalizedResources.getSimplifiedChineseResources(context)
    // True only for `showLegacyHeader=true` with `force=false`. Any forced bind hides the close
    // icon whatever the header flag is.
    val showClose = showLegacyHeader && !force
    // Every `getDimensionSize` result is a dp integer. Layout params and padding convert it back
    // with `dp2px`, while builder setters receive it as is.
    val checkBoxMarginRight = getDimensionSize(context, DimenRes.checkBoxMarginRight)
    val checkBoxMargin = getDimensionSize(context, DimenRes.checkBoxMargin)
    val iconPadding = getDimensionSize(context, DimenRes.iconPadding)
    val closeIconPaddingVertical = getDimensionSize(context, DimenRes.closeIconPaddingVertical)
    val topIconMarginHorizontal = getDimensionSize(context, DimenRes.topIconMarginHorizontal)
    val backMarginTop = getDimensionSize(context, DimenRes.topIconMarginTop)
    val checkBoxSize = getDimensionSize(context, DimenRes.checkBoxSize)
    val backIconPaddingHorizontal = getDimensionSize(context, DimenRes.backIconPaddingHorizontal)
    val contentHeight = getDimensionSize(context, DimenRes.contentHeight)
    val extraHeightDp = 25
    // Shift the content up when it does not fit between the status bar and the navigation bar
    val needOffset = dp2px(contentHeight) + dp2px(extraHeightDp)
    val statusBarHeight = StatusBarUtil.getStatusBarHeight(context)
    val realScreenHeight = getScreenHeight()
    val navBarHeight = getNavigationBarHeight(context)
    // Example at density 3: `contentHeight` 300 dp gives 900 + 75 = 975 px needed. A 1000 px
    // screen minus a 60 px status bar and a 90 px navigation bar leaves 850 px, so `extraMove` =
    // 125 px.
    val extraMove =
        needOffset - (realScreenHeight - statusBarHeight - navBarHeight)
    // `extraMove` ≤ 0 means no shift. Otherwise it becomes dp, for example 125 px at density 3
    // gives 41 dp after `px2dp`'s rounding.
    val displayOffsetDp = if (extraMove > 0) px2dp(extraMove) else 0
    // Title and subtitle margins ignore the shift. Only the number and later elements move up by
    // `displayOffsetDp`.
    val label1MarginTop =
        getDimensionSize(context, DimenRes.titleExtraMarginTop) + getDimensionSize(context, DimenRes.titleMarginTop)
    val label2MarginTop =
        getDimensionSize(context, DimenRes.subtitleGap) + label1MarginTop
    // Each later offset adds its gap to the previous one. For example, title 40 minus shift 20
    // plus `numberGap` 60 gives number 80. Then slogan is 80 + `sloganGap`, the login button adds
    // `loginButtonGap`, the replace button adds `replaceButtonGap`, and the toast adds `toastGap`.
    val phoneMarginTop = label1MarginTop - displayOffsetDp + getDimensionSize(
        context,
        DimenRes.numberGap
    )
    val bindTextMarginTop = phoneMarginTop + getDimensionSize(context, DimenRes.sloganGap)
    val replaceBindTextMarginTop =
        bindTextMarginTop + getDimensionSize(context, DimenRes.loginButtonGap)
    val btnMarginTop =
        replaceBindTextMarginTop + getDimensionSize(context, DimenRes.replaceButtonGap)
    // Used as the toast's y offset from the top, not as a bottom margin.
    val privacyBtnMarginBottom = btnMarginTop + getDimensionSize(context, DimenRes.toastGap)

    val privacyTextSize = getDimensionSize(context, DimenRes.privacyTextSize)
    val loginBtnDrawable: Drawable = getDrawableCompat(context, DrawableRes.loginButtonBackground)
    val buttonWidth = getDimensionSize(context, DimenRes.buttonWidth)
    val buttonHeight = getDimensionSize(context, DimenRes.buttonHeight)

    // Bold title placed by its own layout params. Its margin is in pixels through
    // `dp2px(label1MarginTop)`.
    val labelTv = TextView(context)
    labelTv.gravity = Gravity.CENTER
    labelTv.setTextColor(Color.parseColor("#2D2D33"))
    val titleTextSize = getDimensionSize(context, DimenRes.titleTextSize).toFloat()
    labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize)
    labelTv.text = simplifiedChineseResources.getString(StringRes.bindTitle)
    labelTv.typeface = Typeface.DEFAULT_BOLD
    // Width is `buttonWidth`, so the centered title lines up with the buttons beneath.
    val layoutParams =
        RelativeLayout.LayoutParams(dp2px(buttonWidth), RelativeLayout.LayoutParams.WRAP_CONTENT)
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
    layoutParams.setMargins(0, dp2px(label1MarginTop), 0, 0)
    labelTv.layoutParams = layoutParams

    val subLabelTv = TextView(context)
    subLabelTv.gravity = Gravity.CENTER
    subLabelTv.setTextColor(Color.parseColor("#8C8B99"))
    val subtitleTextSize = getDimensionSize(context, DimenRes.subtitleTextSize).toFloat()
    subLabelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSize)
    // The subtitle is limited to two lines inside the button-wide column.
    subLabelTv.maxLines = 2
    subLabelTv.text = simplifiedChineseResources.getString(StringRes.bindSubtitle)
    val subLabelLayoutParams =
        RelativeLayout.LayoutParams(dp2px(buttonWidth), RelativeLayout.LayoutParams.WRAP_CONTENT)
    subLabelLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
    subLabelLayoutParams.setMargins(0, dp2px(label2MarginTop), 0, 0)
    subLabelTv.layoutParams = subLabelLayoutParams

    // Back icon: `FIT_XY` stretches the drawable into the `topIconWidth` by `topIconHeight` box
    // minus its padding.
    val backView = ImageView(context)
    backView.setImageResource(DrawableRes.backIcon)
    backView.setPadding(
        dp2px(backIconPaddingHorizontal),
        dp2px(iconPadding),
        dp2px(backIconPaddingHorizontal),
        dp2px(iconPadding)
    )
    backView.scaleType = ImageView.ScaleType.FIT_XY
    val leftLayoutParams = RelativeLayout.LayoutParams(
        dp2px(getDimensionSize(context, DimenRes.topIconWidth)),
        dp2px(getDimensionSize(context, DimenRes.topIconHeight))
    )
    // Back pins to the start edge with a start margin. Close pins to the end edge with the same
    // value as its end margin, so the two mirror each other.
    leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
    leftLayoutParams.setMargins(dp2px(topIconMarginHorizontal), dp2px(backMarginTop), 0, 0)
    backView.layoutParams = leftLayoutParams

    // Close icon box uses the same size resources as the back icon.
    val closeView = ImageView(context)
    closeView.setImageResource(DrawableRes.closeIcon)

    // The close icon uses closeIconPaddingVertical as vertical padding here, unlike the back
    // icon's iconPadding.
    closeView.setPadding(
        dp2px(iconPadding),
        dp2px(closeIconPaddingVertical),
        dp2px(iconPadding),
        dp2px(closeIconPaddingVertical)
    )
    val closeLayoutParams = RelativeLayout.LayoutParams(
        dp2px(getDimensionSize(context, DimenRes.topIconWidth)),
        dp2px(getDimensionSize(context, DimenRes.topIconHeight))
    )
    closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
    closeLayoutParams.setMargins(
        0,
        dp2px(backMarginTop),
        dp2px(topIconMarginHorizontal),
        0
    )
    closeView.layoutParams = closeLayoutParams
    // The back view is always added; only the close view depends on showClose.
    when (showClose) {
        true -> {
            closeView.visibility = View.VISIBLE
        }

        else -> closeView.visibility = View.GONE
    }

    // Replace button is a custom `TextView` with the login button's width and height, centered at
    // `btnMarginTop`.
    val replaceAreaTv = TextView(context)
    replaceAreaTv.text = simplifiedChineseResources.getString(StringRes.replaceBind)
    replaceAreaTv.gravity = Gravity.CENTER
    replaceAreaTv.setTextColor(Color.parseColor("#2D2D33"))
    val buttonTextSize = getDimensionSize(context, DimenRes.buttonTextSize)
    replaceAreaTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize.toFloat())
    replaceAreaTv.setBackgroundResource(DrawableRes.replaceButtonBackground)
    val layoutParamsBtn = RelativeLayout.LayoutParams(
        dp2px(buttonWidth),
        dp2px(buttonHeight)
    )
    layoutParamsBtn.addRule(RelativeLayout.CENTER_HORIZONTAL)
    layoutParamsBtn.setMargins(0, dp2px(btnMarginTop), 0, 0)
    replaceAreaTv.layoutParams = layoutParamsBtn

    // The toast uses a custom `PrivacyToastView`. Its x offset is taken in pixels straight from
    // the resource, and its y offset comes from the dp chain through `dp2px`.
    val privacyToast = Toast(context)
    privacyToast.view = PrivacyToastView(context)
    privacyToast.setGravity(
        Gravity.TOP or Gravity.START,
        context.resources.getDimensionPixelSize(DimenRes.backIconPaddingHorizontal),
        dp2px(privacyBtnMarginBottom)
    )
    privacyToast.duration = Toast.LENGTH_LONG

    // The back, close and replace handlers cancel privacyToast, so the long privacy toast is not left
    // showing after the user acts. The checkbox margins here use checkBoxMargin.
    return UiConfig.UiConfigBuilder()
        .setFullScreen(true)
        .setPrivacyChecked(false)
        .addCustomView(backView, true, false) { _, _ ->
            privacyToast.cancel()
        }
        .addCustomView(closeView, true, false) { _, _ ->
            LiveEventBus.get().with("account_confirm_login").postValue(true)
            // Runs after the `true` value is posted on "account_confirm_login", so the event is
            // sent even if canceling the toast has nothing to dismiss.
            privacyToast.cancel()
        }
        .setCheckBoxMargins(checkBoxMargin, checkBoxMargin, checkBoxMarginRight, checkBoxMargin)
        .setCheckBoxSize(checkBoxSize, checkBoxSize)
        .setCheckBoxOffset(0, checkBoxMargin)
        .setUncheckedImage(getDrawableCompat(context, DrawableRes.checkBoxUnchecked))
        .setCheckedImage(getDrawableCompat(context, DrawableRes.checkBoxChecked))
        .setNavigationHidden(true)
        .setPrivacyTextSize(privacyTextSize)
        .setPrivacyGravityLeft(true)
        .setPrivacyOffsetX(getDimensionSize(context, DimenRes.privacyOffsetX))
        .setPrivacyUnderline(false)
        .setCheckBoxClickable(true)
        .setPrivacyToast(privacyToast)
        .setPrivacyToastEnabled(true)
        .setLogoHidden(true)
        .setPrivacyOffsetBottom(getDimensionSize(context, DimenRes.privacyOffsetBottom))
        .setPrivacyColors(Color.parseColor("#8C8B99"), getColorCompat(context, ColorRes.privacyLinkColor))
        .setPrivacyNameQuoted(false)
        .setPrivacyText(simplifiedChineseResources.getString(StringRes.privacyText), "", "", "", "")
        //Main
        .addCustomView(labelTv, false, false) { _, _ ->
        }
        .addCustomView(subLabelTv, false, false) { _, _ ->
        }
        .setNumberOffsetY(phoneMarginTop)
        .setNumberTextSize(getDimensionSize(context, DimenRes.numberTextSize))
        .setNumberBold(true)
        .setNumberColor((Color.parseColor("#2D2D33")))
        .setSloganOffsetY(bindTextMarginTop)
        .setSloganHidden(false)
        .setSloganTextSize(getDimensionSize(context, DimenRes.subtitleTextSize))
        .setSloganTextColor(Color.parseColor("#8C8B99"))
        .setLoginButtonOffsetY(replaceBindTextMarginTop)
        .setLoginButtonTextSize(getDimensionSize(context, DimenRes.buttonTextSize))
        .setLoginButtonText(simplifiedChineseResources.getString(StringRes.bindButtonText))
        .setLoginButtonWidth(buttonWidth)
        .setLoginButtonTextColor(Color.WHITE)
        .setLoginButtonHeight(buttonHeight)
        .setLoginButtonBackground(loginBtnDrawable)
        .addCustomView(replaceAreaTv, false, false) { _, _ ->
            privacyToast.cancel()
            // The target activity is named by a string, so a wrong class name fails only at run
            // time.
            val intent = Intent()
            intent.component = ComponentName(
                context,
                "com.dratalor.accountui.ui.activity.AccountBinderActivity"
            )
            // Passes the captured `oauthId`, `userId`, `token` and `force`, plus the bind captcha
            // scene and `extra_from = false`.
            intent.putExtra("extra_oauth_id", oauthId)
            intent.putExtra("extra_user_id", userId)
            intent.putExtra("extra_token", token)
            intent.putExtra("extra_force", force)
            intent.putExtra("extra_scene", CaptchaApi.CaptchaScene.SCENE_BIND)
            intent.putExtra("extra_from", false)
            // Started from the application context returned by `AppInitializer`.
            context.safeStartActivity(intent)
        }
        .build()
}

/**
 * Pixel size back to dp. For example, 48 px at density 2 returns 24. Fractional sizes lose
 * precision through the two integer conversions.
 */
private fun getDimensionSize(context: Context, id: Int): Int =
    px2dp(context.resources.getDimensionPixelSize(id))

/**
 * Uses the `getColor(id, theme)` overload from API 23 with no theme, otherwise the older
 * single-argument form.
 */
private fun getColorCompat(context: Context, id: Int): Int {
    if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT)
        return context.resources.getColor(id, null)
    return context.resources.getColor(id)
}

/**
 * Loads with a null theme. The annotation only suppresses the lint check about compat loading.
 */
@SuppressLint("UseCompatLoadingForDrawables")
private fun getDrawableCompat(context: Context, id: Int): Drawable = context.resources.getDrawable(id, null)
