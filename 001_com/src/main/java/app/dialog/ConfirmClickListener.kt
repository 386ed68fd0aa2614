/*
 * Turns any click it receives into DialogCallback.onConfirm; the helper attaches it to the
 * positive button.
 */
package app.dialog

import android.content.DialogInterface

class ConfirmClickListener(private val callback: AlertDialogHelper.DialogCallback) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.onConfirm()
    }
}
