/*
 * Draws text justified to both edges when the justifyAlign attribute or setTextJustifyAlign turns
 * it on and the text is a plain String; otherwise it falls back to normal TextView drawing. onDraw
 * walks the lines of the existing layout and hands each full line, with its measured width, to
 * drawScaledText. The last line of multi-line text is drawn unchanged at the left padding.
 */
package com.pelnemex.account.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.text.StaticLayout
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import res.StyleableAttrs

/**
 * 可以实现两端对齐的TextView
 */
class TextViewAlign: AppCompatTextView {

    // 默认不开启
    private var isTextJustifyAlign = false

    constructor(context: Context) : super(context) {
        initAttr(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initAttr(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {
        initAttr(context, attributeSet)
    }

    /**
     * Spreads the line's spare width evenly over the gaps between characters and draws each
     * character separately.
     */
    private fun drawScaledText(canvas: Canvas?, line: String, lineY: Float, lineWidth: Float) {
        if (line.isEmpty()) {
            return
        }
        var x = paddingLeft.toFloat()
        // A line ending in a newline closes a paragraph, and a one-character line has no gap to
        // widen, so both are drawn as is.
        if (line[line.length - 1] == '\n' || line.length - 1 == 0) {
            canvas?.drawText(line, x, lineY, paint)
            return
        }
        // 空白
        val gapWidth: Float = (measuredWidth - lineWidth - paddingLeft - paddingRight) / (line.length - 1)
        for (i in 0 until line.length) {
            val c = line[i].toString()
            val charWidth = StaticLayout.getDesiredWidth(c, paint)
            canvas?.drawText(c, x, lineY, paint)
            x += charWidth + gapWidth
        }
    }

    private fun initAttr(context: Context,attrs: AttributeSet?){
        val array = context.obtainStyledAttributes(attrs, StyleableAttrs.TextViewAlign)
        isTextJustifyAlign = array.getBoolean(StyleableAttrs.TextViewAlign_justifyAlign, false)
        array.recycle()
    }

    override fun onDraw(canvas: Canvas?) {
        // Only plain String text is justified; spanned text takes the default path. The paint is
        // given the current text colour before drawing by hand.
        if (getText() is String && isTextJustifyAlign) {
            paint.color = currentTextColor
            for (i in 0 until layout.lineCount) {
                val lineY = (layout.getLineBaseline(i) + paddingTop).toFloat()
                val lineStart = layout.getLineStart(i)
                val lineEnd = layout.getLineEnd(i)
                val line: String
                // Text that fits on one line is still stretched across the full width.
                if (layout.lineCount == 1) {
                    // 只有一行文本的情况
                    val str = text
                    line = str.subSequence(lineStart, lineEnd).toString()
                    val lineWidth: Float = StaticLayout.getDesiredWidth(str, lineStart, lineEnd, paint)
                    drawScaledText(canvas, line, lineY, lineWidth)
                } else if (i == layout.lineCount - 1) {
                    // 绘制最后一行文本，不做两端对齐
                    val str = text
                    // The last line runs to the end of the text and is drawn left-aligned at the
                    // padding.
                    line = str.subSequence(lineStart, str.length).toString()
                    canvas?.drawText(line, paddingLeft.toFloat(), lineY, paint)
                    break
                } else {
                    val str = text
                    line = str.subSequence(lineStart, lineEnd).toString()
                    // 文本绘制占用得宽度
                    val lineWidth: Float = StaticLayout.getDesiredWidth(str, lineStart, lineEnd, paint)
                    drawScaledText(canvas, line, lineY, lineWidth)
                }
            }
        } else {
            super.onDraw(canvas)
        }
    }

    /**
     * Set if text displays justified
     * @param isJustified  true if text should be force justified alignment,
     * false otherwise
     */
    fun setTextJustifyAlign(isJustified: Boolean) {
        isTextJustifyAlign = isJustified
    }
}
