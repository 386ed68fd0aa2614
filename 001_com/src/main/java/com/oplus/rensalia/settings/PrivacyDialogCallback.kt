/*
 * Serves as the DialogFactory for the privacy dialog. create looks up the agree button and the
 * content text in an AlertDialog that is already built, and attaches layout and attach-state
 * listeners that adapt the button to the text. It then wraps the dialog and the listener in a
 * DialogInfo.
 */
package com.oplus.rensalia.settings

import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import com.oplus.rensalia.base.ui.util.DialogFactory
import com.oplus.rensalia.base.ui.util.DialogInfo
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.delegate.PrivacyListener
import com.oplus.rensalia.settings.widget.CustomProgressButton
import com.oplus.rensalia.ui.R

class PrivacyDialogCallback(
    private val dialog: AlertDialog,
    private val listener: PrivacyListener?
) : DialogFactory {
    override fun create(activity: ComponentActivity, vararg args: Any?): DialogInfo {
        val btnAgree = dialog.findViewById<CustomProgressButton>(R.id.btn_privacy_confirm)
        val tvContent = dialog.findViewById<TextView>(R.id.txt_content)
        // Both views must be found for the listeners to be added; if either is missing, the dialog
        // is still returned, just without them.
        if (btnAgree != null && tvContent != null) {
            btnAgree.addOnLayoutChangeListener(PrivacyButtonLayoutChangeListener(btnAgree, tvContent))
            btnAgree.addOnAttachStateChangeListener(PrivacyButtonAttachListener(btnAgree, tvContent))
        } else {
            LogUtil.debug("UserPrivacyHelper", "btnAgree == null || tvContent == null")
        }
        return DialogInfo(dialog, listener)
    }
}
