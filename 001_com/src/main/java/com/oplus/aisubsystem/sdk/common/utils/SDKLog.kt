package com.oplus.aisubsystem.sdk.common.utils

import com.oplus.rensalia.base.utils.LogUtil

/**
 * Log of the AI subsystem SDK code; it writes through the app log and shares its log switch.
 */
object SDKLog {

    @JvmStatic
    fun i(tag: String, msg: String) {
        LogUtil.info(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        LogUtil.error(tag, msg)
    }

    /**
     * Reads the log switch again, as its observer does on a change.
     */
    @JvmStatic
    fun refreshLogSwitch() {
        LogUtil.logSwitchObserver.onChange(false)
    }
}
