/*
 * Handles clicks by dispatching on kind. Kind 0 treats target as a COUISearchBar and clears its
 * text. Any other kind treats target as an OfflineLargeModelFragment and acts on its vision button
 * state. A target of the wrong type throws ClassCastException at the cast.
 */
package com.garberex.appcompat.searchview

import android.view.View
import android.widget.Toast
import com.heytap.mspsdk.util.SdkUtils
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.NetworkUtils
import com.oplus.rensalia.settings.OfflineLargeModelFragment
import com.oplus.rensalia.settings.OfflineLargeModelPrivacyCallback
import com.oplus.rensalia.settings.common.UIController

class DispatchClickListener(@JvmField val target: Any, @JvmField val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            // Every kind other than KIND_SEARCH_BAR takes the privacy path.
            KIND_SEARCH_BAR -> target.uncheck()
            else -> target.checkPrivacyStatus()
        }
    }
}

private fun Any.checkPrivacyStatus() {
    val fragment = this as OfflineLargeModelFragment
    // sceneName is set before the duplicate-click check, so it changes even when the click is then
    // dropped.
    fragment.sceneName = "ai_lvm_all"
    if (SdkUtils.isDuplicateClick()) {
        return
    }
    // state is null when visionButton is null. Null and any value other than 0, 1, 3 or 4 fall
    // through with no action.
    val state = fragment.visionButton?.state
    if (state == 0) {
        // For state 0: without network an error dialog shows. If privacy consent is needed, the
        // dialog gets a callback bound to this fragment. Otherwise the vision download starts
        // directly.
        if (NetworkUtils.isNetworkAvailable(fragment.hostActivity)) {
            if (UIController.isNeedApplyPrivacy(fragment.hostActivity)) {
                UIController.showPrivacyDialog(
                    fragment.hostActivity,
                    OfflineLargeModelPrivacyCallback(false, fragment),
                    fragment.hostActivity.packageName,
                    "llm"
                )
            } else {
                fragment.viewModel?.startVisionDownload(fragment.hostActivity, false)
            }
        } else {
            fragment.showErrorDialog()
        }
    } else if (state == 1) {
        fragment.showCancelInstallDialog()
    } else if (state == 3) {
        fragment.showUninstallDialog()
    } else if (state == 4) {
        Toast.makeText(
            fragment.context,
            R.string.offline_large_model_uninstall_when_update_tips,
            Toast.LENGTH_SHORT
        ).show()
    }
}

private fun Any.uncheck() {
    (this as COUISearchBar).editText?.text = null
}

/**
 * The kind value that DispatchClickListener maps to clearing the search bar.
 */
private const val KIND_SEARCH_BAR = 0
