/*
 * Turns any click it receives into DialogCallback.onCancel; the helper attaches it to the negative
 * button.
 */
package app.dialog

import android.content.DialogInterface

class CancelClickListener(private val callback: AlertDialogHelper.DialogCallback) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.onCancel()
    }
}
