package com.oplus.scanengine.detector

import android.graphics.Rect
import com.oplus.scanengine.common.utils.LogUtils
import kotlin.math.abs
import kotlin.math.max

/**
 * Zoom prediction for a detected code: how far the picture can be zoomed about its centre before
 * the code's rect leaves it.
 */
internal object ScalerManager {
    private const val TAG = "ScalerManager"

    /**
     * The largest whole zoom factor at which every edge of rect stays inside the picture when
     * zooming about its centre, and at least 1. For example, in a 1000x1000 picture the rect
     * (250, 250, 750, 750) gives 2: its edges lie 250 from the centre, the picture's edges 500.
     */
    fun predictScaledByRect(rect: Rect, screenWidth: Int, screenHeight: Int): Int {
        val centerX = screenWidth / 2f
        val centerY = screenHeight / 2f
        // An edge on the centre line limits nothing, so reaches are kept at 1 pixel or more.
        val reachX = max(abs(rect.left - centerX), abs(rect.right - centerX)).coerceAtLeast(1f)
        val reachY = max(abs(rect.top - centerY), abs(rect.bottom - centerY)).coerceAtLeast(1f)
        val scale = minOf(centerX / reachX, centerY / reachY).toInt().coerceAtLeast(1)
        LogUtils.d(TAG, "predictScaledByRect rect:$rect, size:${screenWidth}x$screenHeight, scale:$scale")
        return scale
    }
}
