/*
 * Feeds download callbacks into the activity's dialogs. Each progress report stores the sizes on
 * the activity and refreshes the progress dialog if one is open. The final result opens the error
 * dialog from the main-thread scope.
 */
package com.oplus.aiunit.download.ui.activity

import app.download.request.DownloadRequest
import app.unit2.UnitConversionUtil
import com.oplus.rensalia.base.thread.MainThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.ui.controller.UIController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Brings download progress and the result to the dialogs of one DownloadInstallDialogActivity.
 * Like the in-app dialogs, a result is shown no earlier than 500 ms after the progress dialog.
 */
internal class InstallDialogResultListener(
    private val activity: DownloadInstallDialogActivity,
    private val request: DownloadRequest,
    private val callerPkg: String?
) : UIController.ProgressAndResultListener {

    override fun onResult(errorCode: Int, sceneName: String, leftSize: Long) {
        LogUtil.debug(TAG, "onResult $sceneName errorCode=$errorCode")
        // Measured when the result arrives, not when the coroutine runs. A result 200 ms after
        // dialogShowTime waits 300 ms more; one at 700 ms shows at once.
        val interval = System.currentTimeMillis() - activity.dialogShowTime
        MainThreadScope.MAIN.launch {
            if (interval < 500) {
                delay(500 - interval)
            }
            activity.showDownloadErrorDialog(errorCode, leftSize)
        }
    }

    override fun onProgress(sceneName: String, totalSize: Long, leftSize: Long) {
        activity.totalSize = totalSize
        activity.leftSize = leftSize
        val progress = UnitConversionUtil.progressConversion(totalSize, leftSize)
        // With no progress dialog open, only the sizes are kept on the activity. A null caller
        // package is passed on as an empty string.
        activity.progressDialog?.updateProgress(request, callerPkg.orEmpty(), progress)
    }

    companion object {
        private const val TAG = "DownloadInstallDialogActivity"
    }
}
