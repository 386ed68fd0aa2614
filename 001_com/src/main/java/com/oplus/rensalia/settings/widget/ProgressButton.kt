/*
 * A COUIButton whose onMeasure and onDraw only call through to COUIButton, so its size and look
 * come from the parent class and its style.
 */
package com.oplus.rensalia.settings.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import com.garberex.appcompat.button.COUIButton
import com.oplus.rensalia.ui.R

class ProgressButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : COUIButton(
    context, attrs, defStyleAttr
) {

    init {
        // These colors come from the rensalia ui R class, not from the settings UI resources that
        // the other buttons read.
        val normalTextColor = context.getColor(R.color.color_privacy_down_tv)
        val downBgColor = context.getColor(R.color.color_privacy_down_bg)
        val downSecBgColor = context.getColor(R.color.color_privacy_down_sec_bg)

        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.isFakeBoldText = true

        val roundRectPaint = Paint()
        roundRectPaint.isAntiAlias = true
        roundRectPaint.isFilterBitmap = false

        val paint = Paint()
        paint.isAntiAlias = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        getMeasuredHeight()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

}
