/*
 * Closes the dialog DialogUtils tracks under id 2002 for the activity whenever the dialog's button
 * is clicked.
 */
package com.oplus.aiunit.settings

import android.content.DialogInterface
import androidx.activity.ComponentActivity
import com.oplus.rensalia.base.ui.util.DialogUtils

class CancelClickListener(val activity: ComponentActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        DialogUtils.dismiss(activity, 2002)
    }
}
