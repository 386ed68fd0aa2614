/*
 * Bundles several unrelated interfaces into one object around a single untyped target, and each
 * method casts target to the type its caller expects. The preference click opens the AIGC guide
 * activity for "aigc_call_summary" with a title chosen from the fragment's feature flags. The
 * other callbacks pass the cast target and their argument on to library helpers.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.AIGCHomeFragment
import androidx.preference.Preference
import com.heytap.epona.ITransferCallback
import com.heytap.epona.Response
import com.heytap.epona.a_2
import com.heytap.epona.ipc.local.RemoteTransfer
import com.oplus.ai.settingsui.R
import com.oplus.statistics.util.Supplier
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.common.net.AcNetworkBase
import com.platform.usercenter.movehome.ams.api.AcAccountBackupManager

class AigcCallSummaryClickListener(private val target: Any) : AcNetworkBase.RequestCallBack, a_2,
Preference.OnPreferenceClickListener, Supplier {
    override fun call(response: AcApiResponse) {
        AcAccountBackupManager.a(target as AcCallback, response)
    }

    override fun get(): Any? = (target as Exception).toString()

    override fun onPreferenceClick(preference: Preference): Boolean {
        val fragment = target as AIGCHomeFragment
        // Voice scribe wins over smart voice, and the generic call title is used only when neither
        // flag is set.
        return fragment.startAIGCActivity(
            if (fragment.isVoiceScribeSupported) {
                R.string.guide_activity_boot_title_voice_scribe
            } else if (fragment.isSmartVoiceSupported) {
                R.string.guide_activity_boot_title_smart_voice
            } else {
                R.string.guide_activity_boot_title_call_new
            }, "aigc_call_summary")
    }

    override fun onReceive(response: Response) {
        RemoteTransfer.b(target as ITransferCallback, response)
    }
}
