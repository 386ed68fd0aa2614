/*
 * Static helpers that gate behaviour on app status: an authorization check through the account
 * processor, an idle check on the unit queue from a debug system property, a user-preference
 * lookup through SwitchCompat's key map, and a write of the LLM running flag to system settings.
 * Each method reads AppStatusOwner or the application on every call, so results follow current
 * state and nothing is cached.
 */
package com.oplus.rensalia.base.utils

import android.os.Bundle
import android.provider.Settings
import android.util.Log
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp

object UnitTool {

    private const val TAG = "UnitTool"

    /**
     * 通过账号处理器查询授权状态
     */
    @JvmStatic
    fun isAuthorized(isDomestic: Boolean, isSellMode: Boolean): Boolean {
        // Only the domestic, non-sell-mode path asks the delegate. Passing isSellMode=false skips
        // the sell-mode check. A missing status key defaults to 1, so it counts as authorized.
        if (isDomestic && AppStatusOwner.isDomestic() && (!isSellMode || !AppStatusOwner.isSellMode())) {
            return AIDelegate.delegate(Pack(Bundle()), Stamp(TAG, "ai::processor::account", "ai::value::get_authorize_status"))
                .data.getInt("ai::key::authorize_status", 1) == 1
        }
        return true
    }

    /**
     * 查询单元队列空闲状态
     */
    @JvmStatic
    fun isUnitQueueIdle(): Boolean {
        val state = if (AppStatusOwner.isDomestic() && !AppStatusOwner.isSellMode()) {
            if (AppStatusOwner.isDebugMode())
                SystemPropertiesCompat.getInt("debug.rensalia.unit_queue_state", -1)
            else {
                // 非调试模式下不读取队列状态
                BaseApplication.getApplication()
                -1
            }
        } else
            -1
        // -1 means no reading was taken (not debug, not domestic, sell mode, or property unset)
        // and counts as idle, the same as state 3.
        return (state == -1) || (state == 3)
    }

    @JvmStatic
    fun queryUserPreference(
        detectName: String
    ): Int {
        // Names absent from the key map return -1, the same value used when the setting is unset.
        val settingKey = SwitchCompat.detectKeyMap[detectName] ?: return -1
        val userPreference = SwitchCompat.getInt(settingKey, -1)
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "query user preferences [$detectName, $userPreference]")
        }
        return userPreference
    }

    @JvmStatic
    fun setLlmRunning(isStart: Boolean) {
        val context = BaseApplication.getApplication()
        val value = if (isStart) "true" else "false"
        // A failed write is logged, not thrown, so callers never see the error.
        runCatching {
            Settings.System.putString(context.contentResolver, "ai::prop::llm::running", value)
        }.exceptionOrNull()?.let {
            LogUtil.error("SystemSettingsCompat", "putSystemString error: $it")
        }
    }
}
