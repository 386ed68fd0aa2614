package com.oplus.scanengine.common.utils

import android.graphics.Bitmap
import android.graphics.Matrix

object ImageUtil {
    /**
     * Returns a new bitmap turned clockwise by the given degrees; the input bitmap is left as it
     * is, e.g. 90 degrees turns a 200x100 bitmap into a 100x200 one.
     */
    fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
