/*
 * A COUIButton whose background and text colors follow a download state code. The constructor
 * builds one palette. Fixed COUI colors come first. The theme's primary, halftone-container and
 * label colors then replace the normal and tonal ones. The aidb_btnTextColor XML attribute can
 * replace the default text color. Assigning state picks a background and text pair from that
 * palette and redraws.
 */
package com.oplus.rensalia.settings.widget

import android.content.Context
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import com.garberex.appcompat.button.COUIButton
import com.oplus.ai.settingsui.R
import com.support.appcompat.R.attr
import com.support.appcompat.R.color

class DownloadButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : COUIButton(
    context, attrs, defStyleAttr
) {

    /**
     * Starts at STATE_UNINITIALIZED, but the initializer writes the backing field without running
     * the setter. No state colors are applied until state is first assigned. A value with no
     * branch, such as 2, leaves the colors as they were and only invalidates.
     */
    var state: Int = 0
        set(state) {
            field = state
            when (state) {
                STATE_DOWNLOADING -> {
                    setDrawableColor(tonalBgColor)
                    setTextColor(tonalTextColor)
                }

                STATE_ERROR -> {
                    setDrawableColor(failedBgColor)
                    setTextColor(failedTextColor)
                }

                STATE_UNINITIALIZED -> {
                    setDrawableColor(normalBgColor)
                    setTextColor(defaultTextColor)
                }

                // Completed and success share the disabled pair.
                STATE_COMPLETED, STATE_SUCCESS -> {
                    setDrawableColor(disabledBgColor)
                    setTextColor(disabledTextColor)
                }
            }
            invalidate()
        }
    /**
     * Text color for STATE_UNINITIALIZED. The aidb_btnTextColor attribute can replace it.
     */
    private var defaultTextColor: Int

    private val failedBgColor: Int

    private val failedTextColor: Int

    private val disabledBgColor: Int

    private val disabledTextColor: Int
    /**
     * The palette values assigned to these three first are always overwritten from theme
     * attributes. A theme that does not define an attribute yields 0, which is fully transparent,
     * not the palette value.
     */
    private var normalBgColor: Int
    private var tonalBgColor: Int
    private var tonalTextColor: Int

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val h = getMeasuredHeight()
    }

    companion object {
        const val STATE_UNINITIALIZED: Int = 0

        const val STATE_DOWNLOADING: Int = 1

        const val STATE_ERROR: Int = 3

        const val STATE_COMPLETED: Int = 4

        const val STATE_SUCCESS: Int = 5
    }

    init {
        defaultTextColor = context.getColor(color.coui_color_label_on_color)
        normalBgColor = context.getColor(color.coui_color_label_theme_blue)
        tonalBgColor = context.getColor(color.coui_color_container_theme_halftone_blue)
        failedBgColor = context.getColor(color.coui_color_secondary_red)
        failedTextColor = context.getColor(color.coui_color_label_theme_red)
        disabledBgColor = context.getColor(color.coui_color_container8)
        tonalTextColor = context.getColor(color.coui_color_label_theme_blue)
        disabledTextColor = context.getColor(color.coui_color_disabled_neutral)

        // Each attribute gets its own single-entry TypedArray, so index 0 is read from each one.
        // All four arrays are recycled after reading.
        val colorPrimaryAttr = context.obtainStyledAttributes(
            intArrayOf(
                attr.couiColorPrimary
            )
        )
        val colorContainerThemeHalftoneAttrs = context.obtainStyledAttributes(
            intArrayOf(
                attr.couiColorContainerThemeHalftone
            )
        )
        val colorLabelThemeAttrs = context.obtainStyledAttributes(
            intArrayOf(
                attr.couiColorLabelTheme
            )
        )
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.AIDownloadButton, 0, 0)
        val textSize = typeArray.getDimensionPixelSize(
            R.styleable.AIDownloadButton_aidb_btnTextSize,
            14
        )
        // Falls back to the palette label color when the layout does not set aidb_btnTextColor.
        defaultTextColor =
            typeArray.getColor(R.styleable.AIDownloadButton_aidb_btnTextColor, defaultTextColor)
        normalBgColor = colorPrimaryAttr.getColor(0, 0)
        tonalBgColor = colorContainerThemeHalftoneAttrs.getColor(0, 0)
        tonalTextColor = colorLabelThemeAttrs.getColor(0, 0)
        val buttonText = typeArray.getString(R.styleable.AIDownloadButton_aidb_btnText)
        typeArray.recycle()
        colorPrimaryAttr.recycle()
        colorContainerThemeHalftoneAttrs.recycle()
        colorLabelThemeAttrs.recycle()

        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.isFakeBoldText = true

        val roundRectPaint = Paint()
        roundRectPaint.isAntiAlias = true
        roundRectPaint.isFilterBitmap = false

        val paint = Paint()
        paint.isAntiAlias = true
        invalidate()
    }
}
