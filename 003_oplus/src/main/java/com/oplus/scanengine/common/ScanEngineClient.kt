/*
 * Exposes init and destroy, which each log the call and then pass the detector lifecycle class
 * name and matching function name to reflectModule.
 */
package com.oplus.scanengine.common

import com.oplus.scanengine.common.utils.LogUtils

object ScanEngineClient {
    private const val TAG = "ScanEngineClient"

    fun init() {
        LogUtils.d(TAG, "init()")
        reflectModule(className = "com.oplus.scanengine.detector.DetectLifecycle", functionName = "init")
    }

    fun destroy() {
        LogUtils.d(TAG, "destroy()")
        reflectModule(className = "com.oplus.scanengine.detector.DetectLifecycle", functionName = "destroy")
    }

    private fun reflectModule(className: String, functionName: String, vararg args: Any?) {
    }
}
