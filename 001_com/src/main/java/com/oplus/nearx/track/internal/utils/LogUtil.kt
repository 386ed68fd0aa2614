/*
 * Holds the tracking SDK's shared logger, which starts with debug output off. It runs work on the
 * executor from AppContextProvider and gives full stack traces only in the TEST environment.
 */
package com.oplus.nearx.track.internal.utils

import android.util.Log
import com.oplus.nearx.track.internal.common.TrackEnv
import com.oplus.nearx.track.internal.common.content.AppContextProvider

object LogUtil {
    internal var logger: Logger = Logger(false)

    internal fun execute(runnable: () -> Unit) {
        AppContextProvider.executor.execute(runnable)
    }

    /**
     * 获取完整堆栈信息
     */
    internal fun getStackTraceMsg(stackMsg: Throwable): String {
        // In any other environment every throwable yields an empty string.
        if (AppContextProvider.trackEnv == TrackEnv.TEST) {
            return Log.getStackTraceString(stackMsg)
        }
        return ""
    }
}
