/*
 * Passes a privacy-dialog result to the optional callback, then stores it as the WLAN
 * auto-download status on the fragment's view model. Only agreement is tracked.
 */
package com.oplus.rensalia.settings

import com.oplus.rensalia.settings.common.PrivacyCallBack

class AiServicePlatformPrivacyCallback(
    val callback: ((isAgree: Boolean) -> Unit)?,
    val fragment: AiServicePlatformFragment
) : PrivacyCallBack {
    override fun onPrivacyAgreed(result: Boolean) {
        callback?.invoke(result)
        fragment.viewModel.setWlanAutoDownloadStatus(result)
        if (result) {
            AiServicePlatformFragment.trackWlanSwitch(true)
        }
    }
}
