package com.oplus.rensalia.download.manager

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.downloadmanager.data.ClientInfo
import downloadapi.DownloadRequest
import updatecheck.CheckUpdateListener

/**
 * Both onError and onSwitch clear updateChecked before anything else. onUI only logs.
 */
class CheckUpdateCallback(
    private val downloadManager: DownloadManager,
    private val request: DownloadRequest,
    private val context: Context,
    private val clientInfo: ClientInfo
) : CheckUpdateListener {
    override fun onError(status: Int) {
        downloadManager.updateChecked = false
        androidx.constraintlayout.solver.c_2.f(status, "checkUpdate onError ", "DownloadManager")
        request.listener?.onFail(status)
    }

    override fun onSwitch(status: Int) {
        downloadManager.updateChecked = false
        LogUtil.i("DownloadManager", "checkUpdate status=$status")
        if (status == 1) { // 可下载
            downloadManager.executeDownload(context, request, clientInfo)
        } else {
            // Any status other than 1 ends the request with code 121 and starts no download.
            request.listener?.onFail(121)
        }
    }

    override fun onUI(status: Int) {
        androidx.constraintlayout.solver.c_2.f(status, "onUI status=", "DownloadManager")
    }
}
