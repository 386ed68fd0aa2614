/*
 * Compares the platform OS version code against fixed thresholds, 28 and 30; if reading it throws
 * anything, the error is logged and the answer is false.
 */
package com.oplus.ai.ui.base.util

import android.util.Log
import com.oplus.os.OplusBuild

object SDKLitUtil {

    @JvmStatic
    fun isAtLeastOS13Point2(): Boolean {
        return try {
            OplusBuild.getOplusOSVERSION() >= 28
        } catch (e: Throwable) {
            Log.e("SDKLitUtil", "isAtLeastOS13Point2 error = ${e.message}")
            false
        }
    }

    @JvmStatic
    fun isAtLeastOS14Point0(): Boolean {
        return try {
            OplusBuild.getOplusOSVERSION() >= 30
        } catch (e: Throwable) {
            Log.e("SDKLitUtil", "isAtLeastOS14Point0 error = ${e.message}")
            false
        }
    }
}
