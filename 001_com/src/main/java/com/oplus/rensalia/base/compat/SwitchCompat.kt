/*
 * Keeps the app's AI model switches in a key-value store that is opened lazily, and mirrors some
 * of them into system settings. Each detect name has an integer switch state whose low bit means
 * open and whose values 2 and 3 mark a user choice. Readers reduce that state modulo 2 unless
 * asked for the raw value. setSwitch writes the master auto-download switch to the local store, a
 * system setting and SettingsDataStore, and isAutoDownloadEnabled reads it back.
 * isPrivacyAgreementPending combines the stored privacy flag with the boot-setup close flag that
 * setSwitch writes.
 */
package com.oplus.rensalia.base.compat

import com.oplus.ai.ui.base.util.CommonUtils
import android.content.Context
import android.provider.Settings
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.LocalDetectKeys.localDetectKey
import com.oplus.rensalia.base.LocalDetectKeys.localDetectUseTypeKey
import com.oplus.rensalia.base.utils.ApiVersionUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import settings.provider.SettingsUriHelper

object SwitchCompat {
    private const val KV_SETTINGS_STORE = "UISettings"
    /**
     * Key prefix for the state read by getLocalUserState; nothing in this object writes keys with
     * it.
     */
    private const val SP_KEY_PREFIX = "ai::settings::llm_user_state::"
    /**
     * Splits a stored switch state into its open bit: 3 % 2 = 1 (open) and 2 % 2 = 0 (closed).
     */
    private const val localDetectKeyUseTypeDiv = 2
    private const val SP_KEY_LLMAUTODOWNLOAD = "ai::settings::aigc_auto_download"
    private const val PRIVACY_AGREED = "ai::settings::user_privacy_agreed"
    private const val CLOSE_DOWNLOAD_BOOT_SETUP_KEY = "ai::key::close_download_in_boot_setup"
    private const val SP_AUTO_DOWNLOAD = "ai::settings::unit_auto_download"
    private const val SP_KEY_DOWNLOAD_ERROR_PREFIX = "ai::settings::llm_download_error_code::"

    private   val settingsStore: Lazy<KeyValueStore>
    /**
     * Maps each detect name to its group name, and several names share a group; for example
     * "audio_asr" and "realtime_asr" both map to "aigc_call_summary".
     */
    val sceneGroupMap: HashMap<String, String>
    val offlineDetectNames: ArrayList<String>
    /**
     * Only names listed here get a download state from getDownloadState; any other name yields -1.
     */
    val defaultDetectNames: Array<String>
    private val blackOperatorNames: Array<String>
    /**
     * True only when the operator property is non-empty and is listed in blackOperatorNames.
     */
    private   val isBlackOperator: Lazy<Boolean>
    private   val defSwitch: Lazy<Int>

    /**
     * The first call opens the store through OKVRW, and every read and write in this object goes
     * through it.
     */
    fun getSettingsStore(): KeyValueStore {
        return settingsStore.value
    }

    // The user preference of each known detect name is its stored switch state (2 = closed by the user).
    val detectKeyMap: Map<String, String>
        get() = sceneGroupMap.keys.associateWith { localDetectKey(it) }

    /**
     * Reads any key from the shared store and, unlike the other getters here, catches no
     * exceptions.
     */
    @JvmStatic
    fun getInt(key: String, default: Int): Int = getSettingsStore().getInt(key, default)

    @JvmStatic
    fun getDownloadState(context: Context, detectName: String): Int {
        // Debug mode returns 1 without reading the system detect switch.
        return if (defaultDetectNames.contains(detectName).not()) -1 else
            if (AppStatusOwner.isDebugMode()) 1 else
                SystemSettingsCompat.getDetectSwitch(context, detectName)
    }

    fun getLocalUserState(detectName: String): Int {
        return try {
            // Returns -1 both when the key is missing and when the read throws.
            getSettingsStore().getInt("$SP_KEY_PREFIX$detectName", -1)
        } catch (e: Throwable) {
            LogUtil.e("SwitchCompat", "getLocalDetectDownloadState exception. ${e.message}")
            -1
        }
    }

    // Bit 1 holds the switch state; bit 2 is stored together with it when setLocalLLMSwitch is called with isUser.
    @JvmStatic
    @JvmOverloads
    fun getLocalLLMSwitch(detectName: String, default: Int = 3, checkValid: Boolean = false): Int {
        val value: Int
        value = try {
            // A missing key reads as -1, and -1 % 2 is still -1 in Kotlin, so that value reaches
            // the -1 branch below in both modes; checkValid returns the raw state from 0 to 3.
            val state = getSettingsStore().getInt(localDetectKey(detectName), -1)
            if (checkValid) {
                state
            }else{
                state % localDetectKeyUseTypeDiv
            }
        } catch (e: Throwable) {
            LogUtil.e("SwitchCompat", "getLocalLLMSwitch exception. ${e.message}")
            // A read failure returns the default without writing anything.
            return default
        }

        // No stored state yet: store it as open unless the default is closed, and return the default
        if (value == -1) {
            // For a default that is not closed this writes 3, so later calls return the stored
            // value and the default is only returned on the first read.
            if (default % localDetectKeyUseTypeDiv != 0) {
                setLocalLLMSwitch(detectName, true, true)
            }
            // With the default of 3, the first call stores 3 and returns 3, and a later call
            // without checkValid returns 3 % 2 = 1.
            return default
        }
        return value
    }

    @JvmStatic
    fun getLocalLLMAutoDownloadSwitch(default: Int): Int {
        try {
            // A missing key yields the caller's default; nothing in this object writes this key.
            val state = getSettingsStore().getInt(SP_KEY_LLMAUTODOWNLOAD, default)
            return state
        } catch (e: Throwable) {
            LogUtil.e("SwitchCompat", "getLocalLLMAutoDownloadSwitch exception. ${e.message}")
            return default
        }
    }

    @JvmStatic
    fun getOfflinePkgUseType(detectName: String, default: Int): Int {
        return try {
            // resetOfflinePkgUseType removes this key, so after a reset this read falls back to
            // the default.
            val useType = getSettingsStore().getInt(localDetectUseTypeKey(detectName), default)
            LogUtil.i("SwitchCompat", "getOfflinePkgUseType [$detectName, $useType]")
            useType
        } catch (e: Throwable) {
            LogUtil.e("SwitchCompat", "getOfflinePkgUseType exception. ${e.message}")
            default
        }
    }

    @JvmStatic
    fun isPrivacyAgreementPending(): Boolean {
        // A missing privacy flag counts as agreed. The boot-setup check runs first and can write
        // the local store through isAutoDownloadEnabled.
        return if (AppStatusOwner.isDomestic()) {
            isUserCloseDownloadInBootSetup() || !getSettingsStore().getBoolean(PRIVACY_AGREED, true)
        } else {
            if (ApiVersionUtils.isAndroid15OrLater) {
                isUserCloseDownloadInBootSetup() || !getSettingsStore().getBoolean(PRIVACY_AGREED, true)
            } else {
                !getSettingsStore().getBoolean(PRIVACY_AGREED, true)
            }
        }
    }

    @JvmStatic
    fun isUserCloseDownloadInBootSetup(): Boolean {
        // -1 means the flag has never been written
        val value: Int
        value = try {
            getSettingsStore().getInt(CLOSE_DOWNLOAD_BOOT_SETUP_KEY, -1)
        } catch (e: Throwable) {
            LogUtil.e("SwitchCompat", "isUserCloseDownloadInBootSetup. ${e.message}")
            -1
        }

        // A stored 0 or any value other than 1 and -1 means not closed, so setSwitch writing 0
        // makes this return false.
        return when (value) {
            1 -> true // 确认过用户进行关闭
            -1 -> {
                // When the flag was never written, the user counts as having closed downloads only
                // when auto-download is disabled.
                if (isAutoDownloadEnabled(BaseApplication.getApplication())) {
                    false
                } else {
                    true
                }
            }
            else -> false
        }
    }

    fun isAutoDownloadEnabled(context: Context): Boolean {
        // defSwitch always yields 1, so a missing key or a failed read counts as enabled.
        val defValue: Int = defSwitch.value
        return try {
            // Copies the system switch into the local store before reading it
            if (AppStatusOwner.isDomestic()) {
                val autodownload = SystemSettingsCompat.getSwitchOpen(context)
                // checkKey(value, key) is the write call used throughout this object.
                getSettingsStore().checkKey(autodownload, SP_AUTO_DOWNLOAD)
            } else if (!AppStatusOwner.isDomestic()) {
                if (ApiVersionUtils.isAndroid15OrLater) {
                    val autodownload = SystemSettingsCompat.getSwitchOpen(context)
                    getSettingsStore().checkKey(autodownload, SP_AUTO_DOWNLOAD)
                } else {
                    // On a non-domestic device before Android 15, after setup the local store
                    // alone decides; before setup completes, the system switch is copied in first.
                    if (CommonUtils.isUserSetupComplete(context)) {
                        return getSettingsStore().getInt(SP_AUTO_DOWNLOAD, defValue) == 1
                    } else {
                        val autodownload = SystemSettingsCompat.getSwitchOpen(context)
                        getSettingsStore().checkKey(autodownload, SP_AUTO_DOWNLOAD)
                    }
                }
            }
            // A missing key reads as defValue, which is 1, so the result is true.
            getSettingsStore().getInt(SP_AUTO_DOWNLOAD, defValue) == 1
        } catch (e: Throwable) {
            defValue == 1
        }
    }

    @JvmStatic
    fun resetOfflinePkgUseType(detectNames: List<String>) {
        try {
            LogUtil.i("SwitchCompat", "reset offline pkgUseType for $detectNames")
            for (detectName in detectNames) {
                // Keys are removed one at a time, and an exception stops the loop, leaving the
                // remaining names untouched.
                getSettingsStore().remove(localDetectUseTypeKey(detectName))
            }
        } catch (e: Throwable) {
            LogUtil.e("SwitchCompat", "resetOfflinePkgUseType exception. ${e.message}")
        }
    }

    @JvmStatic
    fun setLocalDownloadErrorCode(code: Int, sceneName: String): Boolean {
        return try {
            // Stores one error code per scene name and returns false when the write throws.
            getSettingsStore().checkKey(code, "$SP_KEY_DOWNLOAD_ERROR_PREFIX$sceneName")
            true
        } catch (e: Throwable) {
            LogUtil.e("SwitchCompat", "setLocalLLMSwitch exception. ${e.message}")
            false
        }
    }

    @JvmStatic
    fun setLocalLLMSwitch(detectName: String, isOpen: Boolean, isUser: Boolean): Boolean {
        return try {
            var targetState = 0
            // Bit 0 is open and bit 1 is user-set: 3 is user open, 2 is user closed, 1 is open
            // without a user choice, and 0 is closed.
            targetState = when {
                isUser && isOpen -> 3
                isUser && !isOpen -> 2
                !isUser && isOpen -> 1
                else -> 0
            }

            // SettingsDataStore is written first, so if it throws, the local key stays unchanged
            // and the call returns false.
            SettingsDataStore.setLocalDetectSwitch(targetState, detectName)
            getSettingsStore().checkKey(targetState, localDetectKey(detectName))
            true
        } catch (e: Throwable) {
            LogUtil.e("SwitchCompat", "setLocalLLMSwitch exception. ${e.message}")
            false
        }
    }

    @JvmStatic
    fun setOfflinePkgUseType(useType: Int, detectName: String): Boolean {
        return try {
            // The value checkKey returns is only logged; success is reported whenever no exception
            // occurs.
            val newUseType = getSettingsStore().checkKey(useType, localDetectUseTypeKey(detectName))
            LogUtil.i("SwitchCompat", "setOfflinePkgUseType [$detectName, $newUseType]")
            true
        } catch (e: Throwable) {
            LogUtil.e("SwitchCompat", "setOfflinePkgUseType exception. ${e.message}")
            false
        }
    }

    @JvmStatic
    fun setSwitch(context: Context, isOpen: Boolean) {
        // 设置在开机中是否下载的标志位
        if (!isOpen) {
            // This reduces to domestic or Android 15 and later. In those cases 1 is written only
            // when switching off before user setup completes, which isUserCloseDownloadInBootSetup
            // then reports as closed.
            if (AppStatusOwner.isDomestic() || (AppStatusOwner.isDomestic().not() && ApiVersionUtils.isAndroid15OrLater)) {
                if (CommonUtils.isUserSetupComplete(context)) {
                    getSettingsStore().checkKey(0, CLOSE_DOWNLOAD_BOOT_SETUP_KEY)
                } else {
                    getSettingsStore().checkKey(1, CLOSE_DOWNLOAD_BOOT_SETUP_KEY)
                }
            } else {
                getSettingsStore().checkKey(0, CLOSE_DOWNLOAD_BOOT_SETUP_KEY)
            }
        } else {
            getSettingsStore().checkKey(0, CLOSE_DOWNLOAD_BOOT_SETUP_KEY)
        }

        // 设置总开关的状态
        getSettingsStore().checkKey(if (isOpen) 1 else 0, SP_AUTO_DOWNLOAD)

        // 同步设置系统设置里，AI服务的开关状态
        try {
            // The same key is written as a string through SettingsUriHelper on domestic devices
            // and as a Global int elsewhere. A failure here is only logged, and the local writes
            // above still stand.
            if (AppStatusOwner.isDomestic()) {
                SettingsUriHelper.putString(context.contentResolver, "key_rensalia_service",
                    Integer.toString(if (isOpen) 1 else 0))
            } else {
                Settings.Global.putInt(context.contentResolver, "key_rensalia_service", if (isOpen) 1 else 0)
            }
        } catch (e: Throwable) {
            LogUtil.e("SystemSettingsCompat", "setSwitch exception. ${e.message}")
        }

        // This runs even when the system setting write failed.
        SettingsDataStore.setWlanUpdateSwitchStatus(isOpen)
    }

    init {
        settingsStore = lazy {
            OKVRW.getRW(KV_SETTINGS_STORE)
        }
        sceneGroupMap = hashMapOf(
            "aigc_sdinpainting" to "aigc_sdinpainting",
            "aigc_segmentation" to "aigc_sdinpainting",
            "image_interactive_seg" to "aigc_sdinpainting",
            "image_passerby_recognition" to "aigc_sdinpainting",
            "aigc_call_summary" to "aigc_call_summary",
            "audio_asr" to "aigc_call_summary" ,
            "realtime_asr" to "aigc_call_summary" ,
            "ai_caption" to "ai_caption",
            "ai_caption_card" to "ai_caption_card",
            "fill_light" to "fill_light"
        )
        offlineDetectNames = arrayListOf(
            "aigc_sdinpainting",
            "aigc_call_summary",
            "ai_caption",
            "ai_caption_card",
            "fill_light"
        )
        defaultDetectNames = arrayOf(
            "aigc_call_summary"
        )
        blackOperatorNames = arrayOf()
        isBlackOperator = lazy {
            val operator =  SystemPropertiesCompat.operator
            // An empty operator gives false without checking the list.
            if (operator.isEmpty()) {
                false
            }else {
                blackOperatorNames.contains(operator)
            }
        }
        // The default is on in every case
        defSwitch = lazy {
            if (!AppStatusOwner.isDomestic()) {
                ApiVersionUtils.isAndroid15OrLater
            }
            1
        }
    }
}
