/*
 * Recycles bitmaps without throwing, and grows a rectangle by a tenth of its longer side, clamped
 * to the image bounds.
 */
package com.oplus.scanengine.common.utils

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import kotlin.math.max

object BitmapUtil {

    private fun calculateMargin(width: Int, height: Int): Float {
        val maxLength = if (height > width) height.toFloat() else width.toFloat()
        // The margin is at least 1 pixel, so tiny rectangles still grow.
        return max(1f, maxLength*0.1f)
    }

    /**
     * A null or already recycled bitmap is left alone, and any exception from recycle is logged
     * rather than thrown.
     */
    fun Bitmap?.recycleBitmap() {
        runCatching {
            if (this != null && !this.isRecycled) {
                this.recycle()
            }
        }.onFailure { e ->
            Log.d("scanEngine", "recycle bitmap error:" + e)
        }
    }

    /**
     * Example: (100,100,300,200) in a 300x400 image gets margin 20 and becomes (80,80,300,220),
     * with the right edge clamped to 300.
     */
    fun resizeRect(rect: Rect, width: Int, height: Int): Rect {
        val margin = calculateMargin(rect.width(), rect.height())
        return Rect(
            (rect.left - margin).toInt() .let { if (it <= 0) 0 else it },
            (rect.top - margin).toInt() .let { if (it > 0) it else 0 },
            (rect.right + margin).toInt().let { if (it < width) it else width },
            (rect.bottom + margin).toInt() .let { if (it < height) it else height }
        )
    }

}
