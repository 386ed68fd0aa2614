/*
 * Converts an NV21 frame into an ARGB_8888 bitmap with the RenderScript YUV-to-RGB intrinsic, then
 * returns a copy rotated 90 degrees clockwise. Every RenderScript object is destroyed before the
 * rotation, and the unrotated intermediate is recycled afterwards.
 */
package com.oplus.scanengine.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import android.util.Log

object ImageFormatConversion {
    /**
     * Skips null or already recycled bitmaps, and logs rather than throws if recycling fails.
     */
    private fun recycleBitmap(bitmap: Bitmap?) {
        try {
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        } catch (e: Throwable) {
            Log.d("scanEngine", "recycle bitmap error:$e")
        }
    }

    fun yuv2Bitmap(context: Context?, nv21: ByteArray, width: Int, height: Int): Bitmap {
        val rs = RenderScript.create(context)
        val yuvToRgbIntrinsic: ScriptIntrinsicYuvToRGB =
            ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))
        // The input is a flat byte allocation of the whole buffer; width and height are set only
        // on the output allocation.
        val yuvType: Type.Builder = Type.Builder(rs, Element.U8(rs)).setX(nv21.size)
        val `in`: Allocation = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT)
        val rgbaType: Type.Builder = Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height)
        val out: Allocation = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT)
        `in`.copyFrom(nv21)
        yuvToRgbIntrinsic.setInput(`in`)
        yuvToRgbIntrinsic.forEach(out)
        val bmpout: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        out.copyTo(bmpout)
        `in`.destroy()
        out.destroy()
        yuvToRgbIntrinsic.destroy()
        rs.destroy()

        val matrix: Matrix = Matrix()
        // 顺时针旋转90度
        matrix.postRotate(90f)
        // The rotation swaps dimensions, so 640x480 becomes 480x640.
        val bitmap: Bitmap = Bitmap.createBitmap(bmpout, 0, 0, bmpout.width, bmpout.height, matrix, true)

        recycleBitmap(bmpout)
        return bitmap
    }
}
