/*
 * Button click listener that forwards every click to the callback's onCancel, whichever dialog or
 * button fired it.
 */
package com.oplus.rensalia.download.ui.widget

import android.content.DialogInterface
import com.oplus.rensalia.download.ui.widget.BaseDialogHolder.DialogCallback

class DialogCancelListener(private val callback: DialogCallback):
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.onCancel()
    }
}
