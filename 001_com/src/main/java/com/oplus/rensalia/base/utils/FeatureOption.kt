package com.oplus.rensalia.base.utils

import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.compat.SystemFeatureCompat

/**
 * Device and app features that decide which AI settings entries are shown.
 */
object FeatureOption {

    /**
     * Whether the device offers the AI entry, as an Oplus feature.
     */
    @JvmStatic
    fun isSupportAIEnter(): Boolean {
        return SystemFeatureCompat.hasFeature2(
            BaseApplication.getApplication(), "oplus.software.support_ai_enter", ""
        )
    }

    /**
     * Whether large models are supported, from this app's large-model meta-data flag.
     */
    @JvmStatic
    fun isSupportLargeModel(): Boolean {
        return PackageUtil.getMetadataBoolean(BaseApplication.getApplication())
    }
}
