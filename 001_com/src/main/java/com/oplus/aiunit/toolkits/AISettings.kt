package com.oplus.aiunit.toolkits

import android.content.Context
import com.oplus.rensalia.settings.common.UIController

/**
 * Settings state the settings screens read from the AI service.
 */
object AISettings {

    /**
     * Detect names of the on-device units this device offers in settings, for example
     * "aigc_call_summary".
     */
    @JvmStatic
    fun getSupportedUnits(context: Context): List<String> {
        return UIController.getLLMSettingsList()
    }

    /**
     * True once the user has agreed to the privacy terms, so no consent dialog is needed.
     */
    @JvmStatic
    fun isPrivacyAgreed(context: Context): Boolean {
        return !UIController.isNeedApplyPrivacy(context)
    }
}
