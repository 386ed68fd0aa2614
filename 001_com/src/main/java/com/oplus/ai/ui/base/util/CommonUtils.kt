/*
 * Helpers that build a PendingIntent for an activity in the caller's own package and format byte
 * counts with a localized unit. Others check for the system clone user and read whether device
 * setup has finished. Once the setup check has seen true, userSetupCompleteCache keeps it and the
 * setting is not read again.
 */
package com.oplus.ai.ui.base.util

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.oplus.ai.ui.base.BaseSettingsActivity
import com.oplus.ai.ui.base.R
import com.oplus.multiuser.OplusMultiUserManager
import com.oplus.wrapper.os.UserHandle

object CommonUtils {
    /**
     * Volatile, so a true written on one thread is seen by others; a false value is not relied on
     * and leads to a fresh read.
     */
    @Volatile
    @JvmField
    var userSetupCompleteCache = false

    @JvmStatic
    fun createActivityPendingIntent(
        context: Context,
        className: String,
        intentData: Bundle?,
        reqCode: Int
    ): PendingIntent {
        val intent = Intent()
        val componentName = ComponentName(context.packageName, className)
        intent.setComponent(componentName)
        if (intentData != null) {
            intent.putExtra("ai::key::activity_intent_data", intentData)
        }
        // 非 Activity 的 context 启动页面需要 NEW_TASK
        if (context !is Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Extras are not part of Intent matching, so a second call with the same className and
        // reqCode returns the same PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
        return PendingIntent.getActivity(
            context,
            reqCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    @JvmStatic
    fun formatByteSize(context: BaseSettingsActivity, byteSize: Long): Pair<String, String> {
        val k = 1024L
        val m = k * 1024
        val g = m * 1024

        // Picks the largest binary unit not above the value, with one decimal. For example, 1536
        // gives ("1.5", K unit), 3221225472 gives ("3.0", G unit), and 0 or any negative value
        // falls through to the byte unit.
        return when {
            byteSize >= g -> {
                Pair(String.format("%.1f", byteSize.toDouble() / g), context.getString(R.string.size_unit_g_byte))
            }

            byteSize >= m -> {
                Pair(String.format("%.1f", byteSize.toDouble() / m), context.getString(R.string.size_unit_m_byte))
            }

            byteSize >= k -> {
                Pair(String.format("%.1f", byteSize.toDouble() / k), context.getString(R.string.size_unit_k_byte))
            }

            else -> {
                Pair(String.format("%.1f", byteSize.toDouble()), context.getString(R.string.size_unit_byte))
            }
        }
    }

    /**
     * 判断当前是否是系统分身
     *
     * @return true为系统分身
     */
    @JvmStatic
    fun isSystemCloneUser(): Boolean {
        val isCloneUser = OplusMultiUserManager.getInstance().isMultiSystemUserId(UserHandle.myUserId())
        AppLogger.i("Utils", "isSystemCloneUser = $isCloneUser")
        return isCloneUser
    }

    @JvmStatic
    fun isUserSetupComplete(context: Context): Boolean {
        if (userSetupCompleteCache) return true
        val isDefaultAllReady = Settings.Secure.getInt(context.contentResolver, "user_setup_complete", 0) == 1
        AppLogger.d("Utils", "isUserSetupComplete get $isDefaultAllReady")
        userSetupCompleteCache = isDefaultAllReady
        return isDefaultAllReady
    }
}
