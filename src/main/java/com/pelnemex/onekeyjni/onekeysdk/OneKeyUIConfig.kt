/*
 * Assembles the UiConfig for a one-key login screen from dimension resources, app settings and a
 * few hand-built views. Every dimension is read through getDimensionSize as a dp number. Vertical
 * positions are then derived as a chain of margins from one base top value. dp2px converts them to
 * pixels for the custom views' LayoutParams, while the builder setters are given the dp numbers
 * unconverted. The logo drawable is fitted into a fixed box while keeping its aspect ratio, and
 * the resulting offset shifts both the logo and the tips text. The isAgreed flag switches button
 * text, last-login tip placement and the extras of the launch intent.
 */
package com.pelnemex.onekeyjni.onekeysdk

import policy.LoginTextProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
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
import com.pelnemex.common.getScreenHeight
import accountevent.AccountEvents
import app.login.LocalizedResources
import login.ActivityResultHelper
import app.channel.ChannelSettings
import loginsupport.UiConfig
import res.R
import app.startup.AppInitializer
import statusbar.StatusBarUtil

/**
 * dialogMode is only forwarded to setDialogMode. isAgreed forces the agreement checkbox on and
 * also selects texts, tip branches and intent extras further down.
 */
fun getDefaultUIConfig(dialogMode: Boolean = false, isAgreed: Boolean = false): UiConfig {
    val context = AppInitializer.getContext()

    val resources = LocalizedResources.getSimplifiedChineseResources(context)

    // This value also decides the visibility of the top-left logo view below, so an unchecked
    // agreement hides that view.
    val agreementPreChecked =
        if (isAgreed) true else AppInitializer.getInstance().isAutoUpdate //仅当分渠道为自动升级时 勾选协议默认勾上

    val sideMargin: Int = getDimensionSize(context, R.dimen.sideMargin)

    //logo 图标上下边距
    val logoPaddingV: Int = getDimensionSize(context, R.dimen.logoPaddingV)
    //按钮两边缩进
    val buttonInset = getDimensionSize(context, R.dimen.buttonInset)

    // Logo padding horizontal
    //logo 图标左右边距
    val logoPadding: Int = getDimensionSize(context, R.dimen.logoPaddingH)
    //logo 图标的左边距
    val logoLeftMargin: Int = getDimensionSize(context, R.dimen.logoMarginStart)

    // 图标距顶部的距离
    val logoTopMargin: Int = getDimensionSize(context, R.dimen.logoMarginTop)

    // Button轮廓半径
    // Button corner radius
    val buttonCornerRadius: Int = getDimensionSize(context, R.dimen.buttonRadius)

    // The result is in pixels: the title bar height plus 25dp, minus the usable height (screen
    // minus status bar minus the navigation bar resource value). For example, 144px + 75px - (2000
    // - 80 - 130) gives a negative value, so the content needs no shifting.
    var offsetHeight = dp2px(
        getDimensionSize(
            context,
            R.dimen.titleBarHeight
        )
    ) + dp2px(25) - (getScreenHeight() - StatusBarUtil.getStatusBarHeight(context) - getNavigationBarHeight(
        context
    ))

    // Only a positive overflow is kept, converted back to dp so it can be subtracted from the dp
    // margins that start at firstViewMarginTop.
    offsetHeight = if (offsetHeight > 0) px2dp(offsetHeight) else 0

    //距离顶部Y
    val baseMarginTop: Int = getDimensionSize(context, R.dimen.contentTop) +
            getDimensionSize(context, R.dimen.titleGap)

    //自定义版权文字距顶部距离
    val logoTipsMarginTop = getDimensionSize(context, R.dimen.logoTipsGap) + baseMarginTop

    //第一个View-从上到下
    val firstViewMarginTop = getDimensionSize(context, R.dimen.maskGap) + (baseMarginTop - offsetHeight)
    //第二个View
    val secondViewMarginTop = getDimensionSize(context, R.dimen.offsetA) + firstViewMarginTop
    //第三个View
    val thirdViewMarginTop = getDimensionSize(context, R.dimen.offsetB) + secondViewMarginTop
    //Last time
    val lastTimeViewMarginTopA = thirdViewMarginTop - getDimensionSize(context, R.dimen.offsetD)
    //Button 按钮
    val buttonViewMarginTop = thirdViewMarginTop + getDimensionSize(context, R.dimen.offsetC)
    //Last time
    val lastTimeViewMarginTopB = buttonViewMarginTop - getDimensionSize(context, R.dimen.offsetF)
    //Protocol勾选项
    val privacySelectViewMarginTop = buttonViewMarginTop + getDimensionSize(context, R.dimen.offsetE)
    //点击登陆时的toast 提示
    val toastViewMarginTop = buttonViewMarginTop + getDimensionSize(context, R.dimen.offsetG)
    getDimensionSize(context, R.dimen.footerGap)
    getDimensionSize(context, R.dimen.footerMargin)

    val buttonWidth = getDimensionSize(context, R.dimen.buttonWidth)
    val buttonHeight = getDimensionSize(context, R.dimen.buttonHeight)


    val buttonDrawable =
        getDrawableCompat(context, R.drawable.shape_one_key_button_bg)
    val logoResId: Int = AppInitializer.getInstance().logoResId

    //主题图标
    val logoDrawable = if (logoResId == 0) {
        // A logoResId of 0 means the app icon. Any other value is used directly as a drawable
        // resource id.
        getDrawableCompat(context, context.applicationInfo.icon)
    } else {
        getDrawableCompat(context, logoResId)
    }
    //图标比例
    val logoDrawableRatio = if (logoDrawable.intrinsicHeight > 0) {
        // Width-to-height ratio of the drawable; a drawable reporting no positive intrinsic height
        // is treated as square, which also avoids dividing by zero.
        logoDrawable.intrinsicWidth * 1f / logoDrawable.intrinsicHeight
    } else {
        1f
    }

    //对应logo最大宽高
    var logoViewWidth = getDimensionSize(context, R.dimen.imageWidth)
    var logoViewHeight = getDimensionSize(context, R.dimen.imageHeight)
    //对应格式转换
    val imageWidth = logoViewWidth.toFloat()
    val imageHeight = logoViewHeight.toFloat()
    //对比logo处理
    var totalOffset = 0
    // When the drawable is relatively wider than the box, it is fitted by width and centred
    // vertically. Example: box 200x100 and drawable ratio 4 give height 50 and totalOffset
    // (100-50)/2 = 25. Otherwise it is fitted by height: ratio 1 gives width 100, height 100,
    // offset 0.
    if (logoDrawableRatio > 1f * imageWidth / imageHeight) {
        //图片原始比例大于设置的 要以宽为基准
        val targetHeight = (imageWidth / logoDrawableRatio).toInt()
        totalOffset = (logoViewHeight - targetHeight) / 2
        logoViewHeight = targetHeight
    } else {
        //图片原始比例小于设置的 要以高为基准
        logoViewWidth = (imageHeight * logoDrawableRatio).toInt()

    }

    //自定义版权
    val logoTipsSize =
        getDimensionSize(context, R.dimen.sloganSize)
    val logoTipsView = TextViewAlign(context)
    logoTipsView.gravity = Gravity.CENTER
    logoTipsView.setTextColor(Color.parseColor("#2D2D33"))
    logoTipsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, logoTipsSize.toFloat())


    // sloganResId is used as a string resource id. A value of 0 hides the tips text, leaving
    // textLength at 0.
    val logoTipsTextRes = AppInitializer.getInstance().sloganResId
    //应用名称长度
    var textLength = 0f
    // The text width is measured in pixels, with a paint whose size is the sp value passed through
    // dp2px. It is used only for the width decision below.
    if (logoTipsTextRes != 0) {
        logoTipsView.text = resources.getString(logoTipsTextRes)
        val paint = TextPaint()
        paint.textSize = dp2px(logoTipsSize).toFloat()
        //计算自定义版权文字的长度
        textLength = paint.measureText(logoTipsView.text as String)
    } else {
        logoTipsView.visibility = View.GONE
    }

    //最小宽度 多语言长度和文字最小宽度
    val minWidth: Int = if (textLength > dp2px(logoViewWidth).toFloat()) {
        // Text wider than the logo box widens the view to the button width without justification;
        // shorter text takes the logo width and is justified.
        logoTipsView.setTextJustifyAlign(false)
        dp2px(buttonWidth)
    } else {
        logoTipsView.setTextJustifyAlign(true)
        dp2px(logoViewWidth)
    }
    val logoTipsLayoutParam = RelativeLayout.LayoutParams(
        minWidth,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    logoTipsLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL)
    // totalOffset is subtracted here while the builder's logo top margin adds it, keeping the text
    // at the same distance from a logo that was shrunk by the aspect fit.
    logoTipsLayoutParam.setMargins(0, dp2px(logoTipsMarginTop) - dp2px(totalOffset), 0, 0)
    logoTipsView.layoutParams = logoTipsLayoutParam

    // This image uses its own fixed resource, sized by logoWidth/logoHeight and pinned to the
    // top-left, separate from the fitted logoDrawable handed to the builder. Its click handler
    // posts a failed LoginEvent and cancels the toast.
    val logoView = ImageView(context)
    logoView.setImageResource(R.drawable.logo_png)
    logoView.setPadding(dp2px(logoPadding), dp2px(logoPaddingV), dp2px(logoPadding), dp2px(logoPaddingV))
    logoView.scaleType = ImageView.ScaleType.FIT_XY
    val logoLayoutParam = RelativeLayout.LayoutParams(
        dp2px(
            getDimensionSize(context, R.dimen.logoWidth)
        ), dp2px(
            getDimensionSize(context, R.dimen.logoHeight)
        )
    )
    logoLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
    logoLayoutParam.setMargins(dp2px(logoLeftMargin), dp2px(logoTopMargin), 0, 0)
    logoView.layoutParams = logoLayoutParam
    //分渠道且未同意协议的 直接隐藏
    logoView.visibility = if (agreementPreChecked) View.VISIBLE else View.GONE

    val lastTimeLogin = LastTimeTipView(context)
    val lastTimeText = resources.getString(R.string.account_login_last_time)
    lastTimeLogin.setLastTimeText(lastTimeText)

    val lastTimeLoginLayoutParam = RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    lastTimeLoginLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL)
    // The branches are tested in order and only the first match applies. Without agreement, a
    // previous one-key login places the tip offsetD above the third view, and a previous other
    // login places it offsetF above the button. With agreement, only the protected-other check can
    // show it (above the button); every other case hides it.
    if (!isAgreed && ChannelSettings.isLastLoginOneKey()) {
        //需要判断上次的登陆方式
        lastTimeLoginLayoutParam.setMargins(0, dp2px(lastTimeViewMarginTopA), 0, 0)
        lastTimeLogin.visibility = View.VISIBLE
    } else if (!isAgreed && ChannelSettings.isLastLoginOther()) {//本机号码不支持快捷登陆方式
        //需要判断上次的登陆方式
        lastTimeLoginLayoutParam.setMargins(0, dp2px(lastTimeViewMarginTopB), 0, 0)
        lastTimeLogin.visibility = View.VISIBLE
    } else if (isAgreed && ChannelSettings.isLastLoginOtherProtected()) {
        lastTimeLoginLayoutParam.setMargins(0, dp2px(lastTimeViewMarginTopB), 0, 0)
        lastTimeLogin.visibility = View.VISIBLE
    } else {
        lastTimeLogin.visibility = View.GONE
    }

    lastTimeLogin.layoutParams = lastTimeLoginLayoutParam


    //其他登陆方式
    val otherLoginTextView = TextView(context)
    // The same button leads to the host activity in both cases; only its label and the intent
    // extras set in its click handler differ.
    if (isAgreed) {
        otherLoginTextView.text = resources.getString(R.string.quickLogin)
    } else {
        otherLoginTextView.text = resources.getString(R.string.otherLogin)
    }

    otherLoginTextView.gravity = Gravity.CENTER
    otherLoginTextView.setTextColor(Color.parseColor("#2D2D33"))
    otherLoginTextView.setTextSize(
        TypedValue.COMPLEX_UNIT_SP,
        getDimensionSize(context, R.dimen.textSize).toFloat()
    )

    otherLoginTextView.setBackgroundResource(R.drawable.oval_clickable)
    val otherLoginLayoutParam: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
        dp2px(buttonWidth),
        dp2px(buttonHeight)
    )
    otherLoginLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL)
    otherLoginLayoutParam.setMargins(0, dp2px(buttonViewMarginTop), 0, 0)
    otherLoginTextView.layoutParams = otherLoginLayoutParam

    //点击登陆的toast
    val toast = Toast(context)
    val toastView = PrivacyToastView(context)
    toast.setView(toastView)

    // The x offset is the raw pixel size of logoPaddingH, while y is the dp chain value converted
    // with dp2px, placing the toast just below the login button area.
    toast.setGravity(Gravity.TOP or Gravity.START, context.resources.getDimensionPixelSize(R.dimen.logoPaddingH), dp2px(toastViewMarginTop))
    toast.duration = Toast.LENGTH_LONG

    // Both clickable custom views cancel the shared toast first, so a pending privacy toast does
    // not outlive the screen they leave.
    val builder = UiConfig.UiConfigBuilder()
    //全面屏
    builder.isFullScreen(true)
        .addCustomView(logoView, true, false) { _, _ ->
            //退出一键登陆页面
            ActivityResultHelper.post(AccountEvents.LoginEvent(false, "quicklogin"))
            //关闭隐私协议toast
            toast.cancel()
        }
        //协议是否默认勾选
        .setAgreementChecked(agreementPreChecked)
        //设置logo相对于顶端的偏移量
        .setLogoTopMargin(baseMarginTop + totalOffset)
        .setLogoDrawable(logoDrawable)
        //设置logo宽度
        .setLogoWidth(logoViewWidth)
        //设置logo高度
        .setLogoHeight(logoViewHeight)
        .addCustomView(logoTipsView, false, false) { _, _ -> }
        //设置第一个View的相对于顶部间距
        .setSloganMarginTop(firstViewMarginTop)
        .setSloganTextSize(getDimensionSize(context, R.dimen.checkboxSize))
        //显示Slogan
        .setSloganVisible(true)
        //设置Slogan文字颜色
        .setSloganColor(Color.parseColor("#2D2D33"))
        //设置第二个View的相对于顶部间距
        .setNumberMarginTop(secondViewMarginTop)
        //不显示号码
        .setNumberVisible(false)
        .setNumberTextSize(getDimensionSize(context, R.dimen.checkboxTextSize))
        //设置号码颜色
        .setNumberColor(Color.parseColor("#8C8B99"))
        //设置第三个View的相对于顶部间距
        .setBrandMarginTop(thirdViewMarginTop)
        .setBrandTextSize(getDimensionSize(context, R.dimen.textSize))
        //设置品牌文字
        .setBrandText(resources.getString(R.string.brandName))
        .setButtonWidth(buttonWidth)
        .setButtonTextColor(Color.WHITE)
        .setButtonHeight(buttonHeight)
        .setButtonBackground(buttonDrawable)
        .addCustomView(lastTimeLogin, false, false) { _, _ -> }
        .addCustomView(
            otherLoginTextView, false, false
        ) { clickContext, _ ->
            //关闭隐私协议toast
            toast.cancel()
            // Explicit intent to AccountHostActivity in the caller's package; the privacy-affirm
            // and other-phone extras are attached only when isAgreed is true, otherwise the
            // activity starts with no extras.
            val intent = Intent()
            val componentName = ComponentName(clickContext.packageName, clickContext.packageName + ".AccountHostActivity")
            intent.component = componentName
            if (isAgreed) {
                intent.putExtra("extra_method", "extra_privacy_affirm")
                intent.putExtra("extra_other_phone_login", true)
            }
            clickContext.safeStartActivity(intent)
        }
        //CheckBox是否显示
        .setPrivacyVisible(false)
        .setPrivacyPadding(buttonInset, buttonInset, sideMargin, buttonInset)
        //设置按钮圆角半径
        .setButtonCornerRadius(buttonCornerRadius, buttonCornerRadius)
        //隐私条款CheckBox的外边距
        .setPrivacyCheckboxPadding(0, buttonInset)
        //设置选中CheckBox按钮背景
        .setCheckedIcon(getDrawableCompat(context, R.drawable.checked_icon))
        //设置未选中CheckBox按钮背景
        .setUncheckedIcon(getDrawableCompat(context, R.drawable.unchecked_icon))
        .setAgreementMarginTop(privacySelectViewMarginTop)
        //隐私协议是否可点击
        .setAgreementClickable(true)
        //控制是否允许按返回键取消登录授权页的弹起
        .setBackPressEnabled(false)
        //底部条约部分的字体大小
        .setAgreementTextSize(getDimensionSize(context, R.dimen.privacyTextSize))
        //设置是否为弹窗模式
        .setDialogMode(dialogMode)
        //关闭按钮是否显示
        .setCloseVisible(true)
        .setToast(toast)
        .setToastEnabled(true)
        //隐私协议字体
        .setProtocolTextSize(getDimensionSize(context, R.dimen.extraMargin))
        //文字颜色
        .setPrivacyColors(
            Color.parseColor("#8C8B99"), getColorCompat(context, R.color.privacyHighlight)
        )
        .setPrivacyStart(
            resources.getString(R.string.privacyStartText),
            LoginTextProvider.getFirstAgreementUrl()
        )
        .setPrivacyEnd(
            resources.getString(R.string.privacyEndText), LoginTextProvider.getSecondAgreementUrl()
        )
        //协议是否添加下划线
        .setAgreementUnderline(false)
        //设置协议文字
        .setPrivacyText(
            resources.getString(R.string.privacyIntro),
            "、",
            resources.getString(R.string.privacyLink),
            "",
            ""
        )

    // Returns a new configuration on each call, with freshly created views and toast, so callers
    // should not reuse views from an earlier result.
    return builder.build()
}

private fun getColorCompat(context: Context, color: Int): Int {
    // The two-argument getColor exists from API 23; older versions fall back to the
    // single-argument form.
    return if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
        context.resources.getColor(color, null)
    } else {
        context.resources.getColor(color)
    }
}

private fun getDrawableCompat(context: Context, drawable: Int): Drawable {
    // The theme is null, so theme attributes inside the drawable are not resolved; an unknown id
    // throws Resources.NotFoundException instead of returning null.
    return context.resources.getDrawable(drawable, null)
}

/**
 * 获取虚拟按键高度
 */
fun getNavigationBarHeight(context: Context): Int {
    var navigationBarHeight = 0
    try {
        val topResourceName = "navigation_bar_height"
        // getIdentifier returns 0 when the system has no such dimen. getDimensionPixelSize(0) then
        // throws, the catch logs it, and the height stays 0. The value is the resource size
        // whether or not a bar is actually shown.
        val topResourceId = context.resources.getIdentifier(
            topResourceName, "dimen",
            "android"
        )
        navigationBarHeight = context.resources.getDimensionPixelSize(topResourceId)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return navigationBarHeight
}

private fun getDimensionSize(context: Context, dimensionId: Int): Int {
    // Pixels are converted to dp so that every layout computation in this file works in dp units.
    // That is why callers pass results through dp2px before using them as pixel sizes.
    return px2dp(context.resources.getDimensionPixelSize(dimensionId))
}
