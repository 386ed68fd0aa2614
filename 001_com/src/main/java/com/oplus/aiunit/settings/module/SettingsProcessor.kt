/*
 * Answers delegate requests chosen by the stamp's event name: it writes a per-package detect
 * switch, reads a package's state, or shows the user privacy alert. Each set or get reply is a new
 * Pack whose Bundle holds an error code under "package::error_code" and a state int under
 * "ai::key::settings_status". The privacy-alert event and any unknown event return a Pack with an
 * empty Bundle.
 */
package com.oplus.aiunit.settings.module

import android.content.Context
import android.os.Bundle
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.delegate.DelegateProcessor
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.PrivacyPack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.settings.showUserPrivacyAlert
import settings.provider.SettingsUriHelper

private const val TAG = "AISysModuleApplication"
class SettingsProcessor(
    private val context: Context
) : DelegateProcessor {

    override val name: String
        get() = "ai::processor::ui"

    /**
     * Branches on stamp.event; stamp.from is used only in log lines.
     */
    override fun process(pack: Pack, stamp: Stamp): Pack {
        val params = pack.data
        val result = Bundle()
        val event = stamp.event
        val sender = stamp.from
        when (event) {
            "ai::value::set_settings" -> {
                // A missing unit name becomes the empty string, so the `!!` does not throw.
                val packageName = params.getString("package::unit_name", "")!!
                val enable = params.getBoolean("ai::key::settings_enable", false)
                // only the detect switches known to SwitchCompat may be written
                val errorCode = if (SwitchCompat.defaultDetectNames.contains(packageName)) {
                    try {
                        val contentResolver = context.contentResolver
                        val key = "ai::settings::detect::$packageName"
                        // The switch is stored as the string "1" when enabled or "0" when
                        // disabled, under a key built from the package name.
                        SettingsUriHelper.putString(contentResolver, key, (if (enable) 1 else 0).toString())
                        ErrorCode.kErrorNone
                    } catch (e: Exception) {
                        LogUtil.error("SystemSettingsCompat", "setDetectSwitch exception. " + e.message)
                        ErrorCode.kErrorConfigInvalid
                    }
                } else {
                    ErrorCode.kErrorConfigInvalid
                }
                LogUtil.debug(
                    TAG,
                    "process from $sender set $packageName $enable = $errorCode"
                )
                result.putInt("package::error_code", errorCode.value())
                // The state is read after the write attempt, so the reply shows the state after a
                // failed write as well as after a successful one.
                val settingsState = SwitchCompat.getDownloadState(context, packageName)
                result.putInt("ai::key::settings_status", settingsState)
                return Pack(result)
            }
            "ai::value::get_settings" -> {
                val packageName = params.getString("package::unit_name", "")!!
                val settingsState = SwitchCompat.getDownloadState(context, packageName)
                LogUtil.debug(
                    TAG,
                    "process from $sender get $packageName = $settingsState"
                )
                result.putInt("ai::key::settings_status", settingsState)
                // A state of -1 is reported as kErrorConfigInvalid; any other value, such as 0, is
                // reported as kErrorNone.
                val errCode = if (settingsState == -1) {
                    ErrorCode.kErrorConfigInvalid.value()
                } else {
                    ErrorCode.kErrorNone.value()
                }
                result.putInt("package::error_code", errCode)
                return Pack(result)
            }
            "ai::event::show_privacy_alert" -> {
                // For this event the pack must be a PrivacyPack; any other Pack type throws
                // ClassCastException here.
                val dataPackage = (pack as PrivacyPack)
                val realData = dataPackage.data
                val packageName = realData.getString("package::package_name")
                val sceneName = realData.getString("package::scene_name")
                // The user's answer goes to the listener carried in the pack, not into this
                // method's return value, so execution continues to the empty reply below.
                showUserPrivacyAlert(
                    context,
                    dataPackage.listener,
                    packageName,
                    sceneName
                )
            }
        }
        return Pack(Bundle())
    }
}
