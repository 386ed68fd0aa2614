/*
 * Logs each init and destroy call under its tag; neither method keeps state or does any other
 * work.
 */
package com.oplus.scanengine.decoder

import com.oplus.scanengine.common.utils.LogUtils

object DetectLifecycle {
    private const val TAG = "DetectLifecycle"

    fun init() {
        LogUtils.d(TAG, "init()")
    }

    fun destroy() {
        LogUtils.d(TAG, "destroy()")
    }
}
