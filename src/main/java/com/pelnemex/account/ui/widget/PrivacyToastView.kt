/*
 * Wraps an inflated toast layout in a FrameLayout, adding its root as the only child at
 * wrap-content size.
 */
package com.pelnemex.account.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.pelnemex.account.base.databinding.WxaccountLayoutToastPrivacyBinding

/**
 * 二次确认隐私协议框提示
 */
internal class PrivacyToastView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context,attrs, defStyleAttr) {

    init {
        // The binding is inflated without a parent, so its size comes from the layout params
        // passed to addView below.
        val binding = WxaccountLayoutToastPrivacyBinding.inflate(LayoutInflater.from(context))
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT)
        addView(binding.root, layoutParams)
    }
}
