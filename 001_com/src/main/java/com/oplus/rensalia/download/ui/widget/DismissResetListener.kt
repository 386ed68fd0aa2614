/*
 * On dismissal, clears the host InstallConfirmDialog's request and dialogCallback before reporting
 * onDismiss, so the host keeps no reference to the finished request or callback.
 */
package com.oplus.rensalia.download.ui.widget

import android.content.DialogInterface
import com.oplus.rensalia.download.ui.widget.BaseDialogHolder.DialogCallback

class DismissResetListener(
    private val host: InstallConfirmDialog,
    private val callback: DialogCallback
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        host.request = null
        host.dialogCallback = null
        callback.onDismiss()
    }
}
