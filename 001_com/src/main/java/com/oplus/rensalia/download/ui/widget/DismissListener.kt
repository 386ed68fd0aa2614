/*
 * Dismiss listener that reports every dismissal of the dialog to the callback's onDismiss,
 * whatever caused it.
 */
package com.oplus.rensalia.download.ui.widget

import android.content.DialogInterface
import com.oplus.rensalia.download.ui.widget.BaseDialogHolder.DialogCallback

class DismissListener(private val callback: DialogCallback) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        callback.onDismiss()
    }
}
