/*
 * Forwards every dismissal of the dialog it is attached to onto DialogCallback.onDismiss.
 */
package app.dialog

import android.content.DialogInterface

class DismissListener(private val callback: AlertDialogHelper.DialogCallback) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        callback.onDismiss()
    }
}
