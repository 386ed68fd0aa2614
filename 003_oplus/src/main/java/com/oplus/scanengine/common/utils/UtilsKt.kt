/*
 * Recycles a non-null, not yet recycled bitmap, logging any error instead of rethrowing it.
 */
@file:JvmName("UtilsKt")

package com.oplus.scanengine.common.utils

import android.graphics.Bitmap
import android.util.Log

fun Bitmap?.recycleBitmap() {
    try {
        if (this != null && !this.isRecycled) {
            this.recycle()
        }
    } catch (e: Throwable) {
        Log.d("scanEngine", "recycle bitmap error:$e")
    }
}
