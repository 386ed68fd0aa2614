/*
 * Acts as a preference click listener that opens the AIGC guide activity for "aigc_sdinpainting"
 * on an AIGCHomeFragment target, and as a Supplier whose value comes from a library helper picked
 * by type.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.AIGCHomeFragment
import android.content.pm.PackageManager
import androidx.preference.Preference
import com.oplus.ai.settingsui.R
import com.oplus.statistics.agent.PageVisitAgent
import com.oplus.statistics.util.Supplier
import com.oplus.statistics.util.VersionUtil

class AigcSdInpaintingClickListener (private val target: Any, private val type: Int) : Supplier,
        Preference.OnPreferenceClickListener {
        /**
         * Type 1 treats target as a String and any other type as a NameNotFoundException.
         */
        override fun get(): Any? = when (type) {
            1 -> PageVisitAgent.a(target as String)
            else -> VersionUtil.a(target as PackageManager.NameNotFoundException)
        }

        override fun onPreferenceClick(preference: Preference): Boolean {
            return (target as AIGCHomeFragment).startAIGCActivity(R.string.guide_activity_boot_title_album_new,"aigc_sdinpainting")
        }
    }
