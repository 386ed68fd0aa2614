package com.oplus.aiunit.settings

import android.app.Activity
import androidx.preference.Preference
import util.startActivitySafe

object JumpUtil {
    /**
     * Opens the page a preference row points at through its intent. A row without an intent opens
     * nothing; the click counts as handled either way.
     */
    fun jumpToPreference(activity: Activity, preference: Preference): Boolean {
        preference.intent?.let { activity.startActivitySafe(it) }
        return true
    }
}
