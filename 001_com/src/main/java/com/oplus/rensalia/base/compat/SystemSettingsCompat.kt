/*
 * Reads the service master switch and per-detector switches from settings. Every failure or
 * missing entry is treated as on (1). The master switch comes from a helper provider on domestic
 * builds and from global settings otherwise.
 */
package com.oplus.rensalia.base.compat

import android.content.Context
import android.provider.Settings
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.utils.LogUtil
import settings.provider.SettingsUriHelper

object SystemSettingsCompat {
    private const val TAG = "SystemSettingsCompat"

    @JvmStatic
    fun getSwitchOpen(context: Context): Int {
        return runCatching {
            if (AppStatusOwner.isDomestic()) {
                SettingsUriHelper.getInt(context.contentResolver, "key_rensalia_service", 1)
            } else {
                Settings.Global.getInt(context.contentResolver, "key_rensalia_service", 1)
            }
        }.onFailure {
            LogUtil.error(TAG, "getSwitchOpen exception. $it")
        }.getOrDefault(1)
    }

    fun getDetectSwitch(context: Context, detectName: String): Int {
        return try {
            when (detectName) {
                "aigc_call_summary" -> 1
                else -> SettingsUriHelper.getInt(context.contentResolver, "ai::settings::detect::${detectName}", 1)
            }
        } catch (e: Exception) {
            LogUtil.error(TAG, "getDetectSwitch exception. ${e.message}")
            1
        }
    }
}
