package com.oplus.rensalia.download.manager.priority

import android.graphics.Path
import app.callback.TransferListener
import g6.g
import shape.t_2
import java.util.ArrayList

/**
 * Listener methods require param to be an AbsPriorityDownloadSlice; drawPath requires an ArrayList
 * of t_2.
 */
internal class PriorityDownloadCallback(private val param: Any) : TransferListener {

    constructor() : this(ArrayList<t_2?>())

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
        // Forwards the growth of totalSize since the last call: last 100 and total 250 gives 150,
        // then a repeat 250 gives 0.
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

    /**
     * Left empty because success is reported through handleFileFinished when the last level ends.
     */
    override fun onSuccess() {

    }

    fun drawPath(path: Path) {
        (param as ArrayList<t_2?>).asReversed().forEach {
            if (it != null && !it.a) {
                g.a(path, it.d.l() / 100f, it.e.l() / 100f, it.f.l() / 360f)
            }
        }
    }
}
