package com.oplus.rensalia.download.ui.controller

/**
 * The user's answer to a download confirmation for one scene.
 */
interface DownloadManagerCallbackBase {
    fun onDownload(sceneName: String, isWifi: Boolean)

    fun onCancel(sceneName: String)
}
