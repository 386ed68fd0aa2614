/*
 * Forwards every download callback of one request to its delegate unchanged. It uses the manager's
 * context and the request to drive UIController progress, result and installing updates and to
 * cancel the group's notification. onPrepare, onFail and onQuery only forward, so they touch no
 * UI.
 */
package com.oplus.rensalia.download.manager

import com.oplus.rensalia.download.ui.controller.UIController
import com.oplus.rensalia.download.ui.notification.NotificationHelper
import com.oplus.rensalia.download.core.DownloadInfo
import com.oplus.rensalia.download.core.DownloadListener
import com.oplus.aiunit.download.manager.DownloadManager
import app.download.request.DownloadRequest

/**
 * Every callback goes to delegate first. Only then is it mirrored into the UI, and only when
 * request.enableProgressUI is set.
 */
internal class DelegatingDownloadListener(
    private val delegate: DownloadListener,
    private val downloadManager: DownloadManager,
    private val request: DownloadRequest
) : DownloadListener {
    override fun onPrepare(totalSize: Long, currentSize: Long) {
        delegate.onPrepare(totalSize, currentSize)
    }

    override fun onStart(totalSize: Long, currentSize: Long) {
        delegate.onStart(totalSize, currentSize)
        if (request.enableProgressUI) {
            // UIController gets the bytes still remaining, not the bytes downloaded. With
            // totalSize 100 and currentSize 30 it receives 70.
            UIController.updateProgress(downloadManager.context, totalSize, totalSize - currentSize, request)
        }
    }

    override fun onProgress(totalSize: Long, currentSize: Long, speed: Long) {
        delegate.onProgress(totalSize, currentSize, speed)
        if (request.enableProgressUI) {
            // Uses the same remaining-bytes calculation as onStart, so start and progress updates
            // feed one UI path.
            UIController.updateProgress(downloadManager.context, totalSize, totalSize - currentSize, request)
        }
    }

    override fun onSuccess(totalSize: Long, currentSize: Long, resumed: Boolean) {
        delegate.onSuccess(totalSize, currentSize, resumed)
        if (request.enableProgressUI) {
            // Success is reported to the UI as result 0 with 0L as the size argument, whatever the
            // actual sizes were.
            UIController.setResult(downloadManager.context, 0, 0L, request)
        }
    }

    override fun onFail(code: Int) {
        delegate.onFail(code)
    }

    override fun onCancel() {
        delegate.onCancel()
        // Unlike the other UI updates, this ignores enableProgressUI: the notification for
        // request.groupName is cancelled on every cancel.
        NotificationHelper.cancelNotifyByName(downloadManager.context, request.groupName)
    }

    override fun onQuery(info: DownloadInfo) {
        delegate.onQuery(info)
    }

    override fun onInstall() {
        delegate.onInstall()
        if (request.enableProgressUI) {
            UIController.setInstalling(downloadManager.context, request)
        }
    }
}
