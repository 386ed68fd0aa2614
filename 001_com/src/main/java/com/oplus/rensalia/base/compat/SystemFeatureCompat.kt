/*
 * Answers whether the device has a platform feature by checking the vendor feature registry first
 * and then the package manager. Any exception during the lookup is logged and reported as false.
 * isSaleMode fills saleModeCache on its first call, and later calls reuse that cached answer.
 */
package com.oplus.rensalia.base.compat

import android.app.Application
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.content.OplusFeatureConfigManager

object SystemFeatureCompat {
    private const val TAG = "SystemFeatureCompat"

    private val saleModeCache = AIFeatureState<Boolean>()
    val featureCache = AIFeatureState<Boolean>()

    fun hasFeature2(context: Application, feature: String, systemFeature: String): Boolean {
        return runCatching {
            val result = OplusFeatureConfigManager.getInstance().hasFeature(feature)
            // An empty systemFeature skips the package manager check, so then only the vendor flag
            // decides.
            result || systemFeature.isNotEmpty() && context.packageManager.hasSystemFeature(systemFeature)
        }.onFailure {
            LogUtil.warn(TAG, "hasFeature: $feature, exception: $it")
        }.getOrDefault(false)
    }

    /** Whether it is sales mode */
    fun isSaleMode(context: Application): Boolean {
        val value = if (saleModeCache.initialized) {
            saleModeCache.value!!
        } else {
            // A failed lookup returns false and is cached like any other answer, so it is never
            // retried.
            hasFeature2(context, "oplus.software.pms_sellmode", "oppo.specialversion.exp.sellmode").also {
                saleModeCache.value = it
                saleModeCache.initialized = true
            }
        }
        LogUtil.info(TAG, "isSaleMode $value")
        return value
    }
}
