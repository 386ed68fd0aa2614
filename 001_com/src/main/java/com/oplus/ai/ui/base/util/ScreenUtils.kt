/*
 * Answers two fold questions. One is whether the hardware declares the fold feature, cached after
 * the first successful query. The other is whether the system folding mode setting currently reads
 * unfolded.
 */
package com.oplus.ai.ui.base.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.oplus.content.OplusFeatureConfigManager

object ScreenUtils {
    private const val TAG = "ScreenUtils"
    @JvmField
    var foldFeatureCache: Boolean? = null

    @SuppressLint("UseOplusHardwareConfig")
    @JvmStatic
    fun isFoldFeature(context: Context): Boolean {
        // If the query throws, the cache stays null and the next call queries again, reporting
        // false meanwhile.
        if (foldFeatureCache == null) {
            try {
                foldFeatureCache = OplusFeatureConfigManager.getInstance()
                    .hasFeature("oplus.hardware.type.fold")
            } catch (e: Throwable) {
                AppLogger.e(TAG, "isFoldFeature(),error")
            }
        }
        AppLogger.i(TAG, "isFoldFeature(),$foldFeatureCache")
        return foldFeatureCache ?: false
    }

    @JvmStatic
    fun isUnFold(context: Context): Boolean {
        val mode = Settings.Global.getInt(context.contentResolver, "oplus_system_folding_mode", 0)
        // Only 1 counts as unfolded; an absent setting reads as 0.
        val isUnFold = mode == 1
        AppLogger.i(TAG, "isUnFold = $isUnFold")
        return isUnFold
    }
}
