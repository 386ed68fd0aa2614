/*
 * Makes onStop return right away, keeping the dialogs, listener and task open.
 */
package com.oplus.aiunit.download.ui.activity

/** onStop时不关闭弹窗的Activity */
open class DownloadInstallDialogPrivateActivity : DownloadInstallDialogActivity() {
    override fun shouldKeepDialogsOnStop(): Boolean {
        return true
    }
}
