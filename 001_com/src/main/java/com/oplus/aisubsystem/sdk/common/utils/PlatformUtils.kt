package com.oplus.aisubsystem.sdk.common.utils

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object PlatformUtils {

    private const val TAG = "PlatformUtils"

    /**
     * Whether AI SubSystem are supported on the running system
     * @param context Client context
     * @return true if the AI SubSystem are supported; otherwise false.
     */
    @JvmStatic
    fun isAiSubSystemSupported(context: Context): Boolean = runCatching {
        val packageManager: PackageManager = context.packageManager
        val componentName = ComponentName("com.oplus.rensalia", "com.oplus.rensalia.core.RensaLiaService")
        // Throws NameNotFoundException when the service is not installed; runCatching turns that
        // into false.
        val serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA)
        (serviceInfo.metaData?.getBoolean("aisubsystem_enable", false) ?: false).also {
            SDKLog.i(TAG, "isAiSubSystemSupported: supported = $it")
        }
    }.onFailure {
        SDKLog.e(TAG, "isAiSubSystemSupported exception: $it")
    }.getOrElse { false }
}
