/*
 * Gives every DownloadListener callback an empty body, so a subclass overrides only the events it
 * handles and gets no-ops for the rest, including onQuery with its nullable DownloadInfo.
 */
package com.oplus.rensalia.settings.common

import com.oplus.rensalia.download.core.DownloadInfo
import com.oplus.rensalia.download.core.DownloadListener

open class BaseDownloadListener :DownloadListener {
    override fun onPrepare(fullSize: Long, offsetSize: Long) {

    }

    override fun onStart(fullSize: Long, offsetSize: Long) {

    }

    override fun onInstall() {

    }

    override fun onProgress(fullSize: Long, offsetSize: Long, speed: Long) {

    }

    override fun onCancel() {

    }

    override fun onSuccess(fullSize: Long, downloadSize: Long, fromBreakpoint: Boolean) {

    }

    override fun onFail(err: Int) {

    }

    override fun onQuery(info: DownloadInfo?) {

    }
}
