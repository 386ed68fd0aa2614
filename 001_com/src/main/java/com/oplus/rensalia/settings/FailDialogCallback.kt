/*
 * Handles the dialog shown when an update or download in one scene fails. Cancel and confirm both
 * log the action and scene, and confirm also calls reloadScene for that scene. Dismiss removes the
 * scene from the fragment's failDialogScenes.
 */
package com.oplus.rensalia.settings

import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.settings.common.IDialogCallback

internal class FailDialogCallback(
    private val isUpdate: Boolean,
    private val scene: String,
    private val info: String?,
    private val fragment: OfflineLargeModelFragment
) : IDialogCallback {
    override fun onCancel() {
        val opt = if (isUpdate) "update" else "download"
        AppLogger.info("OfflineLargeModelFragment", "$opt fail dialog onCancel [$scene, $info]")
    }

    override fun onConfirm() {
        val opt = if (isUpdate) "update" else "download"
        AppLogger.info("OfflineLargeModelFragment", "$opt fail dialog onConfirm [$scene, $info]")
        OfflineLargeModelFragment.reloadScene(fragment, scene)
    }

    override fun onDismiss() {
        // Only this callback touches failDialogScenes; onCancel and onConfirm leave the set
        // unchanged.
        fragment.failDialogScenes.remove(scene)
    }
}
