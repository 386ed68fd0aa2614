/*
 * Handles the result of an update check run behind the check-update dialog, which DialogUtils
 * holds for this activity under DIALOG_CHECK_UPDATE. On failure or success it records the outcome
 * with CommonUnitStore, notifies the dialog's remoteCallback or else the constructor's callback,
 * and clears everything pending on the shared mainHandler. It then marks the check complete, may
 * show a toast, dismisses the dialog and finishes the activity. onProgress only moves the dialog's
 * progress bar.
 */
package com.oplus.rensalia.settings

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import com.garberex.appcompat.progressbar.COUIHorizontalProgressBar
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.thread.MainThreadScope
import com.oplus.rensalia.base.ui.util.DialogUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.ui.R
import dratelin.event.UpdateEvent
import kotlinx.coroutines.launch
import listener.CheckUpdateListener

private const val TAG = "UserPrivacyHelper"
/**
 * Key for this dialog's DialogInfo in DialogUtils; the privacy helper uses 2001 and 2003 for its
 * own dialogs.
 */
private const val DIALOG_CHECK_UPDATE = 2002

internal class CheckUpdateUpdateListener(
    private val activity: FragmentActivity,
    private val callback: CheckUpdateListener?,
    private val scope: LifecycleCoroutineScope
) : UpdateEvent.UpdateListener {
    override fun onFail(retCode: Int) {
        CommonUnitStore.refreshAppCheckUpdate(activity, false)
        // The dialog's remoteCallback wins; the constructor callback is used only when there is no
        // DialogInfo or its remoteCallback is null, and if both are null nobody is told.
        val remoteCallback = DialogUtils.getDialogInfo(activity, DIALOG_CHECK_UPDATE)?.remoteCallback ?: callback
        remoteCallback?.onError(retCode)
        // Drops every pending runnable and message on the shared main-looper handler, not only
        // those tied to this dialog.
        mainHandler.removeCallbacksAndMessages(null)
        // This block runs in the activity's lifecycle scope, so it is cancelled and skipped once
        // that lifecycle is destroyed.
        scope.launch {
            DialogUtils.getDialogInfo(activity, DIALOG_CHECK_UPDATE)?.checkComplete = true
            Toast.makeText(activity, activity.getString(R.string.toast_config_load_fail), Toast.LENGTH_SHORT).show()
            DialogUtils.dismiss(activity, DIALOG_CHECK_UPDATE)
            activity.finish()
        }
    }

    override fun onProgress(progress: Int) {
        MainThreadScope.MAIN.launch {
            LogUtil.debug(TAG, "onProgress $progress")
            val dialog = DialogUtils.getDialogInfo(activity, DIALOG_CHECK_UPDATE)?.dialog
            dialog?.findViewById<COUIHorizontalProgressBar>(com.support.dialog.R.id.progress)?.setProgress(progress)
        }
    }

    override fun onSuccess(version: Long) {
        CommonUnitStore.refreshAppCheckUpdate(activity, true)
        val remoteCallback = DialogUtils.getDialogInfo(activity, DIALOG_CHECK_UPDATE)?.remoteCallback ?: callback
        // 1 means the switch is on, the same code the privacy dialog's dismiss listener sends when
        // the user agreed.
        remoteCallback?.onSwitch(1)
        mainHandler.removeCallbacksAndMessages(null)
        MainThreadScope.MAIN.launch {
            val dialogInfo = DialogUtils.getDialogInfo(activity, DIALOG_CHECK_UPDATE)
            dialogInfo?.checkComplete = true
            dialogInfo?.let {
                // A toast appears only when DialogInfo exists, still holds a dialog and
                // disableToast is false; dismiss and finish below run in every case.
                if (it.dialog == null) {
                    return@let

                }
                if (!it.disableToast) {
                    Toast.makeText(activity, activity.getString(R.string.toast_config_load_success), Toast.LENGTH_SHORT).show()
                }
            }
            DialogUtils.dismiss(activity, DIALOG_CHECK_UPDATE)
            activity.finish()
        }
    }
}
