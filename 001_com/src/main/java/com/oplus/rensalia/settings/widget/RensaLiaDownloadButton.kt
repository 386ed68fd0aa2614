/*
 * An AppCompatButton that paints its own pill-shaped background under the button text, chosen by a
 * download state code. Colors come from resources, and four of them can be overridden by XML
 * attributes. state sets the text color and triggers a redraw. progress sets how much of the pill
 * is filled during STATE_DOWNLOADING. onMeasure sizes the corners, and onDraw paints the
 * background before AppCompatButton draws the text.
 */
package com.oplus.rensalia.settings.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.oplus.ai.settingsui.R
import shape.PathUtils
import shape.ShapeHelper

class RensaLiaDownloadButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(
    context, attrs, defStyleAttr
) {
    private var normalTextColor: Int
    private var bgColor: Int
    private var downBgColor: Int
    private var downSecBgColor: Int
    private val successBgColor: Int
    private val successTextColor: Int
    private val roundRectPaint: Paint
    /**
     * Text color changes only when the value actually changes. STATE_SUCCESS (5) gets
     * successTextColor, and any other state gets normalTextColor. The redraw happens either way.
     */
    var state: Int = 0
        set(state) {
            if (field != state) {
                if (state == 5) {
                    setTextColor(successTextColor)
                } else {
                    setTextColor(normalTextColor)
                }
            }
            field = state
            invalidate()
        }


    private var cornerRadius: Float = 0F
    /**
     * Download percent, where 100 fills the whole width; onDraw divides it by 100. The constructor
     * sets it from the curProgress attribute.
     */
    var progress: Float = 0F
        set(progress) {
            field = progress
            invalidate()
        }
    private var minWidth = 0f

    init {
        normalTextColor = context.getColor(R.color.color_unit_down_tv)
        bgColor = context.getColor(R.color.color_unit_bg)
        downBgColor = context.getColor(R.color.color_unit_down_bg)
        downSecBgColor = context.getColor(R.color.color_unit_down_sec_bg)
        successBgColor = context.getColor(R.color.color_unit_suc_bg)
        successTextColor = context.getColor(R.color.color_unit_suc_tv)

        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.RensaLiaDownloadButton)
        normalTextColor =
            typeArray.getColor(R.styleable.RensaLiaDownloadButton_adbTextColor, normalTextColor)
        bgColor = typeArray.getColor(R.styleable.RensaLiaDownloadButton_bgColor, bgColor)
        downBgColor =
            typeArray.getColor(R.styleable.RensaLiaDownloadButton_downBgColor, downBgColor)
        downSecBgColor =
            typeArray.getColor(R.styleable.RensaLiaDownloadButton_downSecBgColor, downSecBgColor)
        val maxProgress = typeArray.getInt(R.styleable.RensaLiaDownloadButton_maxProgress, 100)
        val curProgress = typeArray.getInt(R.styleable.RensaLiaDownloadButton_curProgress, 0)
        progress = curProgress.toFloat()
        typeArray.recycle()

        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.isFakeBoldText = true

        roundRectPaint = Paint()
        roundRectPaint.isAntiAlias = true
        roundRectPaint.isFilterBitmap = false

        val paint = Paint()
        paint.isAntiAlias = true
        // Applies the final normal text color, because the state setter does not touch text color
        // until the state first changes from 0.
        setTextColor(normalTextColor)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Half the measured height, so a 48 px tall button gets 24 px corners and fully round
        // ends.
        cornerRadius = (measuredHeight / 2f)
    }

    /**
     * Ignores a repeated value. Otherwise it converts dp to px for View.setMinWidth, so 50 dp at
     * density 2.75 gives 137.5 + 0.5, which becomes 138 px.
     */
    fun setBtnMinWidth(width: Float) {
        if (width != minWidth) {
            minWidth = width
            // dp to px, rounded
            setMinWidth((minWidth * context.resources.displayMetrics.density + 0.5).toInt())
        }
    }

    /**
     * Fills a width-by-height rectangle at the origin with cornerRadius corners. It uses the path
     * from ShapeHelper.ShapeHolder.shapeHelper and whatever color or shader roundRectPaint
     * currently holds.
     */
    private fun drawRoundRectPath(canvas: Canvas, width: Float, height: Float) {
        val rectF = RectF(0f, 0f, width, height)
        val path = ShapeHelper.ShapeHolder.shapeHelper.path
        PathUtils.addRoundRect(path, rectF!!, cornerRadius)
        canvas.drawPath(path, roundRectPaint!!)
    }

    override fun onDraw(canvas: Canvas) {
        // Clears any gradient left from a downloading frame so the solid-color branches are not
        // drawn with it.
        roundRectPaint.setShader(null)
        when (state) {
            STATE_DOWNLOADING -> {
                // With progress 40 on a 200 px wide button the stops sit at 0.4 and 0.401. That
                // gives a hard edge at x = 80, with downSecBgColor to the left and downBgColor to
                // the right, each extended by CLAMP.
                val fraction = progress / 100
                val mGradient = LinearGradient(
                    0f, 0f, measuredWidth.toFloat(), 0f, intArrayOf(
                        downSecBgColor, downBgColor
                    ), floatArrayOf(
                        fraction, fraction + 0.001f
                    ), Shader.TileMode.CLAMP
                )
                roundRectPaint.setShader(mGradient)
                drawRoundRectPath(canvas, measuredWidth.toFloat(), measuredHeight.toFloat())
                super.onDraw(canvas)
                return
            }

            // In every branch the background is drawn before super.onDraw, so the text lands on
            // top. A state with no branch, such as 2, gets no background, only the text.
            STATE_UNINITIALIZED, STATE_COMPLETED -> {
                roundRectPaint.color = bgColor
                drawRoundRectPath(canvas, measuredWidth.toFloat(), measuredHeight.toFloat())
            }

            STATE_SUCCESS -> {
                roundRectPaint.color = successBgColor
                drawRoundRectPath(canvas, measuredWidth.toFloat(), measuredHeight.toFloat())
            }

            // Error uses the same bgColor as the idle states.
            STATE_ERROR -> {
                roundRectPaint.color = bgColor
                drawRoundRectPath(canvas, measuredWidth.toFloat(), measuredHeight.toFloat())
                super.onDraw(canvas)
                return

            }
        }
        super.onDraw(canvas)
    }

    fun setTextId(resId: Int) {
        setText(resId)
    }

    companion object {
        const val STATE_UNINITIALIZED: Int = 0

        const val STATE_DOWNLOADING: Int = 1

        const val STATE_ERROR: Int = 3

        const val STATE_COMPLETED: Int = 4

        const val STATE_SUCCESS: Int = 5
    }
}
