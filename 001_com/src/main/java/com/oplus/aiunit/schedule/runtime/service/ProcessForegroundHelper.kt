/*
 * Puts a running service process into the foreground with a hidden, ongoing notification. It does
 * so only when the process reports foregroundState 1 and holds the foreground-service permission.
 * A successful start moves foregroundState to a value chosen by the trigger. currentService is a
 * volatile slot that other threads read, and allowedOapApis limits which oap APIs may cause this
 * promotion.
 */
package com.oplus.aiunit.schedule.runtime.service

import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.schedule.R
import com.oplus.rensalia.schedule.runtime.service.BaseServiceProcess

public object ProcessForegroundHelper {
    @Volatile
    public var currentService: BaseServiceProcess? = null

    /**
     * This is a mutable list and the check is an exact string match, so isOapApiAllowed("ai_omni")
     * is true and every other value is false unless the list is changed.
     */
    public val allowedOapApis: ArrayList<String> = arrayListOf("ai_omni")

    public fun isOapApiAllowed(oapApi: String): Boolean {
        return allowedOapApis.contains(oapApi)
    }

    public fun startForegroundService(serviceProcess: BaseServiceProcess, trigger: Int) {
        val isRuntimeServiceAllow = ContextCompat.checkSelfPermission(
            serviceProcess,
            "android.permission.FOREGROUND_SERVICE"
        ) == PackageManager.PERMISSION_GRANTED

        // Both gates must pass. After a successful start the state is no longer 1, so repeated
        // calls do nothing until something sets it back.
        if (serviceProcess.foregroundState != 1 || !isRuntimeServiceAllow) {
            return
        }

        LogUtil.i(serviceProcess.logTag, "start service foreground, triggerType: $trigger")
        val notification = NotificationCompat.Builder(serviceProcess, "RuntimeNotification")
            .setContentTitle(serviceProcess.getString(R.string.service_platform_running_background))
            .setSmallIcon(R.drawable.app_icon)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .build()

        // A failure is only logged and leaves foregroundState at 1, so a later call can try again.
        runCatching {
            serviceProcess.startForeground(
                serviceProcess.getServiceType(),
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        }.onFailure {
            LogUtil.e(serviceProcess.logTag, "start service foreground err. $it")
        }.onSuccess {
            // The new foreground state depends on what triggered the start.
            serviceProcess.foregroundState = (
                when (trigger) {
                    // Example: the doze path in ServiceProcessBinder passes trigger 2, so a
                    // successful start ends with state 4.
                    1 -> 3
                    2 -> 4
                    else -> 2
                }
            )
        }
    }
}
