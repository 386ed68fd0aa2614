/*
 * Draws link text in the theme's couiColorLink colour, dimmed to alpha 77 of 255 while highlighted
 * is set; LinkTouchMovementMethod sets that flag during a press and clears it on release.
 */
package app.text

import android.content.Context
import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.support.appcompat.R
import color.ColorHelper

open class LinkSpan(val context: Context)
    : ClickableSpan()
{
    override fun onClick(widget: View) {
        if (widget is TextView) {
            widget.setHighlightColor(Color.TRANSPARENT)
        }
    }

    /**
     * Final, so subclasses cannot change the link colour.
     */
    final override fun updateDrawState(ds: TextPaint) {
        val color = ColorHelper.resolveColor(
            context,
            R.attr.couiColorLink
        )
        ds.color = if (highlighted) ColorUtils.setAlphaComponent(
            color,
            77
        ) else color
    }

    var highlighted: Boolean = false

    companion object
}
