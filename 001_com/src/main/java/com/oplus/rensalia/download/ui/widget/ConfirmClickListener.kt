/*
 * Button click listener that runs the optional action first, then reports onConfirm; a null action
 * goes straight to onConfirm.
 */
package com.oplus.rensalia.download.ui.widget

import android.content.DialogInterface
import com.oplus.rensalia.download.ui.widget.BaseDialogHolder.DialogCallback

class ConfirmClickListener(private val action: (() -> Unit)?, private val callback: DialogCallback) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        action?.invoke()
        callback.onConfirm()
    }
}
