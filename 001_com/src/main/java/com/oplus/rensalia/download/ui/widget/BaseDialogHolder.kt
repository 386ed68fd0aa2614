/*
 * Holds the shown AlertDialog for subclasses and defines the three-event callback that the
 * listener classes forward to.
 */
package com.oplus.rensalia.download.ui.widget

import androidx.appcompat.app.AlertDialog

abstract class BaseDialogHolder {

    var dialog: AlertDialog? = null

    fun dismissDialog() {
        dialog?.dismiss()
    }

    interface DialogCallback {
        fun onCancel()
        fun onConfirm()
        fun onDismiss()
    }
}
