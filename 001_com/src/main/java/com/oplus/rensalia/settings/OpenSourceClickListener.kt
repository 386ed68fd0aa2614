package com.oplus.rensalia.settings

import android.content.Intent
import androidx.preference.Preference
import util.startActivitySafe

/**
 * The open-source statement row of AiServicePlatformFragment: opens OpenSourceStatementActivity.
 * [type] is 0, the only kind the page uses.
 */
class OpenSourceClickListener(val fragment: AiServicePlatformFragment, val type: Int) :
    Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        val context = fragment.currentActivity
        context.startActivitySafe(Intent(context, OpenSourceStatementActivity::class.java))
        return true
    }
}
