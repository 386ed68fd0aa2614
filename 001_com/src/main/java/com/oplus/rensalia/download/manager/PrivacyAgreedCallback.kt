/*
 * Holds a pending download's task, request, file list, sizes and client info while the privacy
 * prompt is open. When the answer arrives, acceptance passes all of them unchanged to
 * showDownloadUI, so that call needs no other state.
 */
package com.oplus.rensalia.download.manager

import com.oplus.aiunit.download.manager.DownloadManager
import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.delegate.PrivacyListener
import com.oplus.rensalia.download.manager.task.AbsDownloadTask
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.downloadmanager.data.ClientInfo
import app.download.request.DownloadRequest

internal class PrivacyAgreedCallback(
    private val downloadManager: DownloadManager,
    private val context: Context,
    private val task: AbsDownloadTask,
    private val request: DownloadRequest,
    private val list: List<AIFile>,
    private val totalSize: Long,
    private val remainSize: Long,
    private val clientInfo: ClientInfo
) : PrivacyListener {
    override fun onPrivacyAgreed(isPass: Boolean) {
        LogUtil.i("DownloadManager", "onPrivacyAgreed: $isPass")
        if (isPass) {
            downloadManager.showDownloadUI(
                context,
                task,
                request,
                list,
                totalSize,
                remainSize,
                clientInfo
            )
        } else {
            // A refusal reports failure code 121, the same code CheckUpdateCallback uses for a
            // status other than 1. Nothing is reported when the listener is null.
            request.listener?.onFail(121)
        }
    }
}
