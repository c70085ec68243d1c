/*
 * Resizes the compound drawables set on the text view to sizes given in XML. init reads up to
 * eight width and height attributes into fields. It then gives each non-null drawable, by its
 * position in compoundDrawablesRelative, the bounds from its own pair and sets the drawables back
 * on the view.
 */
package com.pelnemex.account.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import res.StyleableAttrs

/**
 * 可以单独改变对应位置drawable宽高的TextView
 */
class TextViewPlus: AppCompatTextView {

    /**
     * This constructor skips init, so no sizes are read and the drawables keep their bounds; a
     * null context fails at the !! check.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        init(context, attributeSet, 0)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context,attributeSet,defStyle){
        init(context, attributeSet, defStyle)
    }

    /**
     * -1 marks a size that was not given. These initialisers run before the constructor bodies
     * call init, so the values init reads are not reset afterwards.
     */
    private var leftWidth = -1
    private var leftHeight = -1
    private var rightWidth = -1
    private var rightHeight = -1
    private var topWidth = -1
    private var topHeight = -1
    private var bottomWidth = -1
    private var bottomHeight = -1

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray: TypedArray =
            context.obtainStyledAttributes(attrs, StyleableAttrs.TextViewPlus, defStyleAttr, 0)
        // indexCount covers only the attributes actually present, so any size left out of the XML
        // stays -1.
        val indexCount: Int = typedArray.indexCount
        for (i in 0 until indexCount) {
            val attr = typedArray.getIndex(i)
            when (attr) {
                StyleableAttrs.TextViewPlus_bottomHeight -> bottomHeight = typedArray.getDimensionPixelSize(attr, -1)
                StyleableAttrs.TextViewPlus_bottomWidth -> bottomWidth = typedArray.getDimensionPixelSize(attr, -1)
                StyleableAttrs.TextViewPlus_leftHeight -> leftHeight = typedArray.getDimensionPixelSize(attr, -1)
                StyleableAttrs.TextViewPlus_leftWidth -> leftWidth = typedArray.getDimensionPixelSize(attr, -1)
                StyleableAttrs.TextViewPlus_rightHeight -> rightHeight = typedArray.getDimensionPixelSize(attr, -1)
                StyleableAttrs.TextViewPlus_rightWidth -> rightWidth = typedArray.getDimensionPixelSize(attr, -1)
                StyleableAttrs.TextViewPlus_topHeight -> topHeight = typedArray.getDimensionPixelSize(attr, -1)
                StyleableAttrs.TextViewPlus_topWidth -> topWidth = typedArray.getDimensionPixelSize(attr, -1)
            }
        }
        typedArray.recycle()
        // Position 0 is start, 1 top, 2 end and 3 bottom, the same order
        // setCompoundDrawablesRelative takes back.
        val drawables = compoundDrawablesRelative

        for(i in drawables.indices){
            setImageSize(drawables[i], i)
        }
        // Setting the drawables again applies the new bounds; setCompoundDrawablesRelative uses each
        // drawable's bounds as already set, and keeps start and end in a right-to-left layout.
        setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private fun setImageSize(
        drawable: Drawable?,
        direction: Int
    ) {
        // A position with no drawable is skipped.
        if (drawable == null) {
            return
        }
        var height = -1
        var width = -1
        // 0: 左, 1: 上, 2: 右, 3: 下
        when (direction) {
            0 -> {
                height = leftHeight
            }
            1 -> {
                height = topHeight
            }
            2 -> {
                height = rightHeight
            }
            3 -> {
                height = bottomHeight
            }
        }
        when (direction) {
            0 -> {
                width = leftWidth
            }
            1 -> {
                width = topWidth
            }
            2 -> {
                width = rightWidth
            }
            3 -> {
                width = bottomWidth
            }
        }
        // Both sizes must be set; e.g. leftWidth 24 and leftHeight 16 give bounds 0,0,24,16, while
        // a width with no height leaves the drawable's existing bounds unchanged.
        if (width != -1 && height != -1) {
            drawable.setBounds(0, 0, width, height)
        }
    }

}
