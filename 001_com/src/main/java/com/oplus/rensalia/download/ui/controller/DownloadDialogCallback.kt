/*
 * Passes download progress and result events on to the progress and error dialogs, and writes
 * shared state held in DownloadDialogManager. onProgress stores the total and remaining sizes and
 * pushes a converted progress value into the current progress dialog. onResult shows the error
 * dialog no sooner than 500 ms after progress began, then unregisters and clears the stored
 * progress listener.
 */
package com.oplus.rensalia.download.ui.controller

import android.content.Context
import com.oplus.rensalia.base.thread.MainThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import app.unit2.UnitConversionUtil.progressConversion
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.download.request.DownloadRequest

private const val TAG = "DownloadDialogManager"

internal class DownloadDialogCallback(
    private val context: Context,
    private val sceneName: String,
    private val request: DownloadRequest
) : UIController.ProgressAndResultListener {

    override fun onResult(errorCode: Int, sceneName: String, leftSize: Long) {
        LogUtil.debug(TAG, "onResult errorCode=$errorCode")
        // Milliseconds since DownloadDialogManager.progressStartTime; for example, a start 200 ms
        // ago gives 200, so the else branch waits 300 ms, and exactly 500 also goes there with no
        // wait.
        val interval = System.currentTimeMillis() - DownloadDialogManager.progressStartTime
        if (interval > 500) {
            DownloadDialogManager.showDownloadErrorDialog(context, errorCode, leftSize)
        } else {
            // Show the result no earlier than 500 ms after the progress started
            MainThreadScope.MAIN.launch {
                delay(500 - interval)
                DownloadDialogManager.showDownloadErrorDialog(context, errorCode, leftSize)
            }
        }

        // This runs right away, even when the dialog is deferred, so the listener is removed
        // before a delayed error dialog appears.
        DownloadDialogManager.progressNotification?.let {
            UIController.unregisterProgressAndResultListener(it)
        }
        DownloadDialogManager.progressNotification = null
    }

    override fun onProgress(sceneName: String, totalSize: Long, leftSize: Long) {
        DownloadDialogManager.totalSize = totalSize
        DownloadDialogManager.leftSize = leftSize
        val progress = progressConversion(totalSize, leftSize)
        // The dialog's caller argument is the constructor's sceneName, not this method's argument.
        DownloadDialogManager.progressDialog?.updateProgress(request, this.sceneName, progress)
    }

}
