package com.oplus.aiunit.download.ui.activity

import android.os.Bundle
import app.download.request.DownloadRequest
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.ui.controller.UIController
import com.oplus.rensalia.download.ui.widget.BaseDialogHolder

/**
 * Hands the user's answer to the install confirm dialog back through the activity's callback
 * binder, then closes the activity once the dialog is gone.
 */
internal class InstallConfirmListener(
    private val activity: DownloadInstallDialogActivity,
    private val request: DownloadRequest
) : BaseDialogHolder.DialogCallback {

    override fun onCancel() {
        LogUtil.debug(TAG, "installConfirm onCancel ${request.groupName}")
        activity.isClickCancel = true
        sendAction(Bundle().apply { putInt(UIController.KEY_CALLBACK_ACTION, UIController.ACTION_CANCEL) })
    }

    override fun onConfirm() {
        LogUtil.debug(TAG, "installConfirm onConfirm ${request.groupName}")
        activity.isClickConfirm = true
        val isWifiOrNone = activity.installConfirmDialog?.isWifiOrNone ?: true
        sendAction(Bundle().apply {
            putInt(UIController.KEY_CALLBACK_ACTION, UIController.ACTION_DOWNLOAD)
            putBoolean(UIController.KEY_CALLBACK_IS_WIFI, isWifiOrNone)
        })
    }

    /**
     * Dismissing without an answer counts as a cancel.
     */
    override fun onDismiss() {
        LogUtil.debug(TAG, "installConfirm onDismiss ${request.groupName}")
        if (!activity.isClickConfirm && !activity.isClickCancel) {
            sendAction(Bundle().apply { putInt(UIController.KEY_CALLBACK_ACTION, UIController.ACTION_CANCEL) })
        }
        activity.installConfirmDialog = null
        // finish, not finishAndRemoveTask: a confirmed download has just opened the progress
        // screen, which may share this task.
        activity.finish()
    }

    private fun sendAction(bundle: Bundle) {
        // A caller that is gone is logged, not thrown.
        try {
            activity.callback?.onCall(bundle)
        } catch (e: Throwable) {
            LogUtil.e(TAG, "installConfirm callback failed: $e")
        }
    }

    companion object {
        private const val TAG = "DownloadInstallDialogActivity"
    }
}
