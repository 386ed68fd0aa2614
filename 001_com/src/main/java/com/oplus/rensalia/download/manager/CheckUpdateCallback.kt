/*
 * Handles the result of an update check for one download request. onError and onSwitch each clear
 * the manager's updateChecked flag before acting. Only onSwitch with status 1 goes on to
 * executeDownload; any other status, or an error, is reported to the request's listener. onUI only
 * logs.
 */
package com.oplus.rensalia.download.manager

import com.oplus.aiunit.download.manager.DownloadManager
import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.downloadmanager.data.ClientInfo
import app.download.request.DownloadRequest
import listener.CheckUpdateListener

internal class CheckUpdateCallback(
    private val downloadManager: DownloadManager,
    private val request: DownloadRequest,
    private val context: Context,
    private val clientInfo: ClientInfo
) : CheckUpdateListener {
    override fun onError(status: Int) {
        downloadManager.updateChecked = false
        LogUtil.i("DownloadManager", "checkUpdate onError $status")
        request.listener?.onFail(status)
    }

    override fun onSwitch(status: Int) {
        downloadManager.updateChecked = false
        LogUtil.i("DownloadManager", "checkUpdate status=$status")
        if (status == 1) { // 可下载
            downloadManager.executeDownload(context, request, clientInfo)
        } else {
            // Every status other than 1 maps to the fixed failure code 121. A null listener means
            // nothing is reported.
            request.listener?.onFail(121)
        }
    }

    override fun onUI(status: Int) {
        LogUtil.i("DownloadManager", "onUI status=$status")
    }
}
