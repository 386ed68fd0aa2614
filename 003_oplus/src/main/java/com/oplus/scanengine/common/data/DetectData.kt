/*
 * Describes one detected code: its source as a byte buffer or bitmap, its bounding rect, its
 * format number and a score that defaults to 0.8.
 */
package com.oplus.scanengine.common.data

import android.graphics.Bitmap
import android.graphics.Rect

data class DetectData @JvmOverloads constructor(
    var byteEntity: ByteArrayEntity?,
    var originBitmap: Bitmap?,
    var rect: Rect,
    var codeFormat: Int,
    var score: Float = 0.8f
) {
    override fun toString(): String {
        return StringBuilder("byteArrayEntity: ").append(byteEntity)
            .append(", width:").append(originBitmap?.width)
            .append(", height:").append(originBitmap?.height)
            .append(", codeFormat: ").append(codeFormat)
            .append(", rect:").append(rect)
            .append(", score:").append(score)
            .toString()
    }
}
