/*
 * Shows a confirmation dialog pinned to the bottom of the window, built once inside two nested
 * theme wrappers and then cached. Clicks on either button and the dialog's dismissal reach one
 * DialogCallback through this package's three listener classes.
 */
package app.dialog

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.Gravity
import androidx.appcompat.app.AlertDialog
import dialog.DialogBuilder
import com.oplus.ai.ui.base.BaseSettingsActivity
import com.support.appcompat.R
import theme.ThemeOverlay
import theme.ThemeExt

class AlertDialogHelper(context: BaseSettingsActivity) {
    /**
     * Holds the dialog built by the first successful showDialog call; other code can read it, but
     * only this class assigns it.
     */
    var dialog: AlertDialog? = null
        private set
    private val context: Context = context

    interface DialogCallback {
        fun onCancel()
        fun onConfirm()
        fun onDismiss()
    }

    init {
        ThemeExt.init(context.applicationContext)
    }

    fun showDialog(title: String, message: String, cancelText: Int?, confirmText: Int?, callback: DialogCallback) {
        // Only the first call builds a dialog; later calls show the cached one again and ignore
        // their new title, message, button texts and callback.
        if (dialog == null) {
            val themeStyle = R.style.Theme_COUI_Main
            val dialogStyle = com.support.dialog.R.style.COUIAlertDialog_Center_Tiny
            val defaultTheme = DialogBuilder.DEFAULT_THEME
            val themeWrapper = ContextThemeWrapper(context, themeStyle)
            val dialogWrapper = ContextThemeWrapper(themeWrapper, dialogStyle)
            ThemeOverlay.getInstance().applyThemeOverlays(dialogWrapper)
            val dialogBuilder = DialogBuilder(dialogWrapper)
            dialogBuilder.title(title)
            dialogBuilder.message(message)
            dialogBuilder.negativeButton(cancelText, CancelClickListener(callback))
            dialogBuilder.positiveButton(confirmText, ConfirmClickListener(callback))
            dialogBuilder.setOnDismissListener(DismissListener(callback))
            dialogBuilder.animationStyle = com.support.dialog.R.style.Animation_COUI_Dialog
            dialogBuilder.prepare()
            val created = dialogBuilder.create()
            dialog = created
            // If create returns null, the cached field stays null, so the next showDialog call
            // tries to build the dialog again.
            if (created != null) {
                created.window?.setGravity(Gravity.BOTTOM)
                created.show()
            }
        } else {
            dialog!!.show()
        }
    }
}
