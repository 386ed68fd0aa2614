/*
 * Applies a privacy-dialog result to the auto-download switch and its stored setting only when
 * isAutoUpdate is set; otherwise the result is ignored. Only agreement is tracked.
 */
package com.oplus.rensalia.settings

import com.oplus.rensalia.settings.common.PrivacyCallBack
import com.oplus.rensalia.settings.common.UIController

class OfflineLargeModelPrivacyCallback(
    val isAutoUpdate: Boolean,
    val fragment: OfflineLargeModelFragment
) : PrivacyCallBack {
    override fun onPrivacyAgreed(result: Boolean) {
        if (isAutoUpdate) {
            fragment.autoDownloadSwitch?.isChecked = result
            UIController.setLocalLLMAutoDownloadSwitch(result)
            if (result) {
                OfflineLargeModelFragment.trackAutoDownloadSwitch(true)
            }
        }
    }
}
