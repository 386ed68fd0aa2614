/*
 * Forwards the engine's group events to the slice's callback, casting param to
 * AbsPriorityDownloadSlice in each method; onSuccess forwards nothing, because handleFileFinished
 * reports success.
 */
package com.oplus.rensalia.download.manager.priority

import app.callback.TransferListener

/**
 * Listener methods require param to be an AbsPriorityDownloadSlice.
 */
internal class PriorityDownloadCallback(private val param: Any) : TransferListener {

    override fun onStart() {
        (param as AbsPriorityDownloadSlice).callback?.onStart()
    }

    override fun onCancel() {
        (param as AbsPriorityDownloadSlice).callback?.onCancel()
    }

    override fun onFail(errorCode: Int, errorMsg: String?) {
        (param as AbsPriorityDownloadSlice).callback?.onFail(errorCode, errorMsg)
    }

    override fun onFinish() {
        (param as AbsPriorityDownloadSlice).callback?.onFinish()
    }

    override fun onProgress(finishedSize: Long, totalSize: Long, readOrWriteSize: Long) {
        val slice = (param as AbsPriorityDownloadSlice)
        // Sends only growth in totalSize: with lastProgressBytes at 100 and totalSize at 250, the
        // delta is 150 and 250 is stored; a repeated or smaller total sends 0.
        val delta = if ((totalSize - slice.lastProgressBytes) > 0L) {
            (totalSize - slice.lastProgressBytes).also {
                slice.lastProgressBytes = totalSize
            }
        } else 0L
        slice.callback?.onProgress(finishedSize, delta, readOrWriteSize)
    }

    override fun onPrepare() {
        (param as AbsPriorityDownloadSlice).callback?.onPrepare()
    }

    override fun onSuccess() {

    }
}
