/*
 * Shows an inflated tip layout as a wrap-content child of this FrameLayout and lets the caller set
 * its label text. Touches on the view itself are reported as unhandled, so the event can go on to
 * other views.
 */
package com.pelnemex.account.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView

import com.pelnemex.account.base.databinding.WxaccountLayoutTipLasttimeBinding

import res.ViewIds

/**
 * 上次使用的箭头提示View
 */
internal class LastTimeTipView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context,attrs, defStyleAttr) {

    init {
        val binding = WxaccountLayoutTipLasttimeBinding.inflate(LayoutInflater.from(context))
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT)
        addView(binding.root, layoutParams)
    }

    /**
     * Returning false leaves every touch that reaches this view's own handler unconsumed.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    fun setLastTimeText(text: String){
        this.findViewById<TextView>(ViewIds.lastTimeText).text = text
    }
}
