package com.oplus.rensalia.settings

import android.content.DialogInterface
import com.oplus.rensalia.settings.common.IDialogCallback

/** The retry dialog's positive button confirms. */
class PositiveClickListener(private val callback: IDialogCallback) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.onConfirm()
    }
}
