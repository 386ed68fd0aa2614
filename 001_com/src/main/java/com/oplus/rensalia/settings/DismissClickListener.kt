package com.oplus.rensalia.settings

import android.content.DialogInterface
import com.oplus.rensalia.settings.common.IDialogCallback

/** Dismissing the retry dialog, by any button or outside, reports onDismiss. */
class DismissClickListener(private val callback: IDialogCallback) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        callback.onDismiss()
    }
}
