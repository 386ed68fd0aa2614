/*
 * Runs from the main handler to show the update-check progress dialog, returning early if the
 * activity is finishing or destroyed by then. It builds a titled progress dialog whose cancel
 * button and dismissal go through CancelClickListener and DismissListener, registers it with
 * DialogUtils under id 2002 via ProgressDialogFactory, then reports onUI(1) to the callback stored
 * in that dialog info.
 */
package com.oplus.aiunit.settings

import androidx.activity.ComponentActivity
import com.oplus.rensalia.base.ui.util.DialogUtils
import com.oplus.rensalia.ui.R
import dialog.DialogBuilder

class ShowProgressRunnable(
    private val activity: ComponentActivity,
    private val callback: RemoteCallback?,
    private val packageName: String?,
    private val isGuideEnable: Boolean
) : Runnable {

    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }

        val dialog = DialogBuilder(activity, com.support.dialog.R.style.COUIAlertDialog_Progress_Cancelable).apply {
            initProgress()
            setProgressTitle(activity.getString(R.string.privacy_config_loading_title))
            setCancelable(false)
            setCancelButton(R.string.cancel, CancelClickListener(activity))
            setOnDismissListener(DismissListener(activity))
        }
        DialogUtils.showDialog(activity, ProgressDialogFactory(dialog, callback, packageName, isGuideEnable), 2002)
        DialogUtils.getDialogInfo(activity, 2002)?.remoteCallback?.onUI(1)
    }
}
