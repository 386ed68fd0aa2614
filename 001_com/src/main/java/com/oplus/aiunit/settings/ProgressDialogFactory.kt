/*
 * Shows a prebuilt DialogBuilder as a bottom-aligned dialog and wraps it in a DialogInfo recording
 * the callback, the caller package and, through isGuideEnable, whether dismissing it finishes the
 * activity.
 */
package com.oplus.aiunit.settings

import android.view.Gravity
import androidx.activity.ComponentActivity
import com.oplus.rensalia.base.ui.util.DialogInfo
import dialog.DialogBuilder
import listener.CheckUpdateListener

class ProgressDialogFactory(
    val dialog: DialogBuilder,
    val callback: CheckUpdateListener?,
    val packageName: String?,
    val isGuideEnable: Boolean
) : com.oplus.rensalia.base.ui.util.DialogFactory {
    override fun create(activity: ComponentActivity, vararg args: Any?): DialogInfo {
        val alertDialog = dialog.show()
        alertDialog.window?.setGravity(Gravity.BOTTOM)
        // Applied after show, these make the shown dialog cancelable even though
        // ShowProgressRunnable built it with setCancelable(false).
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setCancelable(true)

        return DialogInfo(
            dialog = alertDialog,
            remoteCallback = callback,
            isTriggerByBusiness = true,
            caller = packageName,
            finishActivityWhenDismiss = isGuideEnable
        )
    }
}
