/*
 * Runs tasks in posting order on one dedicated background thread started at initialisation;
 * addTaskAfterClear first drops every pending callback and message on that handler.
 */
package com.oplus.scanengine.common.utils

import android.os.Handler
import android.os.HandlerThread

object ScanEngineTaskQueue {

    internal val mScanEngineThread: HandlerThread =
        HandlerThread("ScanEngine-SDK-Thread").apply { start() }

    private val mScanEngineHandler: Handler by lazy { Handler(mScanEngineThread.looper) }

    fun addTask(runnable: Runnable) {
        mScanEngineHandler.post(runnable)
    }

    fun addTaskAfterClear(runnable: Runnable) {
        mScanEngineHandler.removeCallbacksAndMessages(null)
        mScanEngineHandler.post(runnable)
    }

}
