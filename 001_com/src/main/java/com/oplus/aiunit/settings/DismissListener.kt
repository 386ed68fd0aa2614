/*
 * On dismissal of dialog 2002, reports error 126 if its check timed out or 119 if it is otherwise
 * incomplete, always signals onUI(0), and finishes the activity after clearing mainHandler when
 * the dialog info asks for it.
 */
package com.oplus.aiunit.settings

import android.content.DialogInterface
import androidx.activity.ComponentActivity
import com.oplus.rensalia.base.ui.util.DialogUtils
import com.oplus.rensalia.settings.mainHandler

class DismissListener(val activity: ComponentActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        val dialogInfo = DialogUtils.getDialogInfo(activity, 2002)
        if (dialogInfo?.checkComplete == false) {
            val error = if (dialogInfo.checkTimeout) 126 else 119
            dialogInfo.remoteCallback?.onError(error)
        }
        dialogInfo?.remoteCallback?.onUI(0)
        if (dialogInfo?.finishActivityWhenDismiss == true) {
            mainHandler.removeCallbacksAndMessages(null)
            activity.finish()
        }
    }
}
