package com.oplus.rensalia.settings

import androidx.preference.Preference
import com.oplus.rensalia.settings.common.UIController

/**
 * The privacy row of AiServicePlatformFragment: opens the privacy screen. [type] is 0, the only
 * kind the page uses.
 */
class PrivacyClickListener(val fragment: AiServicePlatformFragment, val type: Int) :
    Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        UIController.startPrivacyActivity(fragment.currentActivity)
        return true
    }
}
