package com.oplus.aiunit.plugin.base.core

import android.graphics.Bitmap

/**
 * The image of a frame as RecognizeParser.acquireData finds it: a bitmap, or else the frame's raw
 * bytes with their format. Width and height belong to whichever of the two is set.
 */
class BitmapData {
    var bitmap: Bitmap? = null
    var byteData: ByteArray? = null
    var width: Int = 0
    var height: Int = 0
    var format: Int = 0
}
