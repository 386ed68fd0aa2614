/*
 * Button click listener that ignores the dialog and button index and reports every click as
 * onCancel to the given callback.
 */
package com.oplus.rensalia.download.ui.widget

import android.content.DialogInterface
import com.oplus.rensalia.download.ui.widget.BaseDialogHolder.DialogCallback

class CancelClickListener(private val callback: DialogCallback) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.onCancel()
    }
}
