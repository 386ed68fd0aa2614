package com.oplus.aiunit.core.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder

/**
 * Checks of the calling process.
 */
object AuthUtil {
    private const val PERMISSION_COMPONENT_SAFE = "oplus.permission.OPLUS_COMPONENT_SAFE"

    /**
     * Whether the binder caller holds the system's safe-component permission.
     */
    @JvmStatic
    fun checkCallingAuthenticatePermission(context: Context): Boolean {
        return context.checkPermission(
            PERMISSION_COMPONENT_SAFE,
            Binder.getCallingPid(),
            Binder.getCallingUid()
        ) == PackageManager.PERMISSION_GRANTED
    }
}
