/*
 * Classifies the device brand once into a numeric code held by a lazy property, using Build.BRAND
 * and the ro.product.brand.sub system property. The when branches are tried in order, so a sub
 * brand keyword outranks the alternate brand, which outranks the main brand keyword.
 */
package com.oplus.nearx.track.internal.utils

import android.os.Build
import com.oplus.nearx.track.internal.common.BrandRegions
import com.oplus.nearx.track.internal.common.content.AppContextProvider

object BrandUtils {

    // 2: sub brand keyword matched, 3: alternate brand, 1: main brand keyword matched, -1: none
    val brand: Int by lazy {
        when {
            subBrand.isNotEmpty() && subBrand.contains(BrandRegions.BRAND_KEYWORD_SUB)
            -> 2

            rawBrand.isNotEmpty() && rawBrand.contains(BrandRegions.BRAND_KEYWORD_SUB)
            -> 2

            // This parses as (keyword match) || feature check, so the package manager is still
            // queried when the raw brand is empty; a thrown query is logged and counts as false.
            rawBrand.isNotEmpty() && rawBrand.contains(BrandRegions.BRAND_KEYWORD_ALT)
                    || kotlin.runCatching {
                AppContextProvider.getContext().packageManager.hasSystemFeature(BrandRegions.BRAND_FEATURE_ALT)
            }.also {
                val e = it.exceptionOrNull()
                if (e != null) {
                    LogUtil.logger.e(
                        "BrandUtils",
                        "isBrandAcme error = [" + LogUtil.getStackTraceMsg(e) + "]"
                    )
                }
            }.getOrDefault(false)
            -> 3

            rawBrand.isNotEmpty() && rawBrand.contains(BrandRegions.BRAND_KEYWORD_MAIN)
            -> 1

            else -> -1
        }
    }

    @JvmField
    val rawBrand: String = Build.BRAND

    @JvmField
    val subBrand = SystemPropertyUtil.getPropertyOrEmpty("ro.product.brand.sub")
}
