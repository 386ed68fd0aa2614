package com.oplus.rensalia.base.utils

import android.app.ActivityManager
import android.content.Context

/**
 * Which process of the app this is (set by BaseApplication when Koin starts) and process names by
 * pid.
 */
object ProcessUtil {

    enum class Host {
        MAIN,
        WORKER,
    }

    @Volatile
    var host = Host.MAIN

    fun isMainProcess() = host == Host.MAIN

    /**
     * Extra debug logging follows the developer mode of [LogUtil].
     */
    fun isDebugMode() = LogUtil.devMode

    fun getProcessName(context: Context, pid: Int): String? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return activityManager?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
