package com.oplus.rensalia.settings

import androidx.preference.Preference
import com.heytap.mspsdk.util.SdkUtils
import com.oplus.rensalia.settings.common.UIController

/**
 * The "check for updates" row of AiServicePlatformFragment. Without privacy consent the privacy
 * dialog comes first and the check runs once it is agreed; otherwise the check runs at once.
 * [type] is 0, the only kind the page uses.
 */
class PluginUpdateClickListener(val fragment: AiServicePlatformFragment, val type: Int) :
    Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        // A repeated tap is reported as unhandled and nothing else runs.
        if (SdkUtils.isDuplicateClick()) {
            return false
        }
        val checkUpdate = PluginUpdateCheckListener(fragment)
        if (UIController.isNeedApplyPrivacy(fragment.currentActivity)) {
            UIController.showPrivacyDialog(
                fragment.currentActivity,
                AiServicePlatformPrivacyCallback(checkUpdate, fragment),
                fragment.currentActivity.packageName,
                "engine"
            )
        } else {
            checkUpdate(true)
        }
        return true
    }
}
