/*
 * Carries the caller's identity and the filter flags for a capability query, and moves them to and
 * from a Bundle. buildWithExtras reads every field from an incoming Bundle and keeps that Bundle
 * as extras; toExtras writes the fields back on top of those extras, so the two form a round trip.
 * The derived checks isQueryClient, isForceLocal, isForceCloud and isDownloadClient decide query
 * behaviour from sdkVersion, coreSdkVersion, the download flag and the download group string.
 * isForceCloud is false whenever isForceLocal holds, so the two never hold together.
 */
package com.oplus.aiunit.configuration.data

import android.os.Bundle
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.aiunit.core.protocol.AIProtocol
import kotlin.jvm.JvmStatic

/**
 * 查询环境和规则
 */
public data class QueryFilter(
    // 调用方app
    public var appName: String? = null,
    // 调用方App的Version
    public var appVersion: Long = APP_VERSION_DEFAULT,
    // 支持协议版本
    public var sdkVersion: Int = SDK_VERSION_DEFAULT,
    // 支持协议版本，原始的字串
    public var sdkName: String? = null,
    // 能力请求时的版本
    public var api: Int = API_DEFAULT,
) {
    // 过滤本地化能力
    public var filterLocalLLM: Boolean = false
    // 过滤云端能力
    public var filterCloud: Boolean = false
    // 在ON_LINE状态下才使用SDK能力
    public var filterOnline: Boolean = false
    // 对于Switch关闭的情况是否要过滤
    public var filterSwitchClose: Boolean = false
    // 本次请求是要携带能力，因为有些端侧能力可能是采集类的，需要其他端侧能力进行配合后才能使用
    public var filterAttachLocalLLM: Boolean = false
    // 本次请求是屏蔽能力，不需要
    public var filterNotLocalLLM: Boolean = false
    // 本次请求不能够去触发下载
    public var filterNotAutoDownload: Boolean = false
    // 是否允许动态下载新能力包
    public var enableDownloadSdk: Boolean? = null
    // 允许Client下载的分组，组级别控制
    public var enableDownloadGroup: String = ""
    // 使用的Core Sdk的版本号
    public var coreSdkVersion: Int = 0
    // 指定某一个检测场景
    public var specifyScene: String? = null
    // 大模型是否可以下载
    public var exemptLLMAutoDownload: Boolean = false
    // app passthrough的数据
    public var extras: Bundle? = null

    /**
     * Bundle keys for the body flags; buildWithExtras and toExtras use the same constants, so a
     * key renamed here changes both directions together.
     */
    companion object {
        const val PARAM_KEY_FILTER_LOCAL_LLM = "ai::key::filter_local_llm"
        const val PARAM_KEY_FILTER_CLOUD_UNIT = "ai::key::filter_cloud_unit"
        const val PARAM_KEY_FILTER_ONLINE = "ai::key::filter_online"
        const val PARAM_KEY_FILTER_SWITCH_CLOSE = "ai::key::filter_switch_close"
        const val PARAM_KEY_FILTER_ATTACH_LOCAL_LLM = "ai::key::filter_attach_local_llm"
        const val PARAM_KEY_FILTER_NOT_LOCAL_LLM = "ai::key::filter_not_local_llm"
        const val PARAM_KEY_FILTER_NOT_AUTO_DOWNLOAD = "ai::key::filter_not_auto_download"
        const val HEAVY_SCENE_EXTRA = "heavy_scene_extra"
        const val PARAM_KEY_EXEMPT_LLM_AUTO_DOWNLOAD = "ai::key::exempt_llm_auto_download"

        /**
         * The negative defaults mark an unknown version; getSdkVersionCompat treats any sdkVersion
         * below zero as missing.
         */
        const val SDK_VERSION_DEFAULT = -1
        const val APP_VERSION_DEFAULT = 0L
        const val API_DEFAULT = -1

        @JvmStatic
        fun getSdkVersionCompat(bundle: Bundle): Int {
            // Prefers "package::sdk_version" and falls back to "ai::key::client_protocol" only
            // when the first is absent or negative; a stored 0 is returned as is, while -1 from
            // both keys yields -1.
            val sdkVersion = bundle.getInt("package::sdk_version", SDK_VERSION_DEFAULT)
            return if (sdkVersion < 0) {
                bundle.getInt("ai::key::client_protocol", SDK_VERSION_DEFAULT)
            } else {
                sdkVersion
            }
        }

        /**
         * Builds the filter for the current process, leaving sdkName null, api at -1 and every
         * flag false.
         */
        @JvmStatic
        @JvmName("default_")
        fun default(): QueryFilter {
            return QueryFilter(
                AppStatusOwner.appId,
                AppStatusOwner.getVersionCode().toLong(),
                AIProtocol.getClientProtocol()
            )
        }

        @JvmStatic
        @JvmName("buildWithExtras")
        fun buildWithExtras(bundle: Bundle): QueryFilter {
            // Bundle.getString with a default returns that default for an absent or null entry, so
            // appName and sdkName become empty strings here rather than null.
            return QueryFilter(
                bundle.getString("package::package_name", ""),
                bundle.getLong("package::package_version", APP_VERSION_DEFAULT),
                getSdkVersionCompat(bundle),
                bundle.getString("package::sdk_version_name", ""),
                bundle.getInt("package::unit_api_level", API_DEFAULT)
            ).apply {
                filterLocalLLM = bundle.getBoolean(PARAM_KEY_FILTER_LOCAL_LLM, false)
                filterCloud = bundle.getBoolean(PARAM_KEY_FILTER_CLOUD_UNIT, false)
                filterOnline = bundle.getBoolean(PARAM_KEY_FILTER_ONLINE, false)
                filterSwitchClose = bundle.getBoolean(PARAM_KEY_FILTER_SWITCH_CLOSE, false)
                filterAttachLocalLLM = bundle.getBoolean(PARAM_KEY_FILTER_ATTACH_LOCAL_LLM, false)
                filterNotLocalLLM = bundle.getBoolean(PARAM_KEY_FILTER_NOT_LOCAL_LLM, false)
                filterNotAutoDownload = bundle.getBoolean(PARAM_KEY_FILTER_NOT_AUTO_DOWNLOAD, false)
                // The containsKey check keeps enableDownloadSdk null when the caller said nothing,
                // which differs from an explicit false only in toExtras; isQueryClient and
                // isDownloadClient react to true alone.
                if (bundle.containsKey("ai::key::download_enable")) {
                    this.enableDownloadSdk = bundle.getBoolean("ai::key::download_enable", false)
                }
                this.coreSdkVersion = bundle.getInt("package::core_sdk_version", 0)
                this.enableDownloadGroup = bundle.getString("ai::key::download_group", "")
                // An absent scene stays null, and toExtras then leaves the key out.
                this.specifyScene = bundle.getString("package::scene_name", null)
                this.exemptLLMAutoDownload = bundle.getBoolean(PARAM_KEY_EXEMPT_LLM_AUTO_DOWNLOAD, false)
                // The whole incoming bundle is kept, so toExtras() passes its other entries on.
                this.extras = bundle
            }
        }
    }

    /**
     * && binds tighter than ||, so this is (sdkVersion == 141 or sdkVersion > 141 with
     * coreSdkVersion <= 0) and enableDownloadSdk not true. Example: 141 with core 7 gives true,
     * 150 with core 7 gives false, 150 with core 0 and download true gives false.
     */
    val isQueryClient: Boolean
        get() = (sdkVersion == 141 ||
                sdkVersion > 141 &&
                coreSdkVersion <= 0)
                && enableDownloadSdk != true

    /**
     * 是否强制要求返回本地化能力
     */
    val isForceLocal: Boolean
        get() = filterOnline || filterCloud

    /**
     * 是否强制要求返回云端化能力
     */
    val isForceCloud: Boolean
        get() = (filterLocalLLM || filterAttachLocalLLM) && !isForceLocal

    fun isDownloadClient(detectName: String, unitName: String, scenes: List<String>?): Boolean {
        // 140 returns true before any download flag or group is checked.
        if (this.sdkVersion == 140) return true
        if (this.enableDownloadSdk == true) {
            if (this.sdkVersion < 141) return false
            // Matching is substring containment on the group string, so a group of
            // "face_detect,ocr" accepts a detectName of "face" as well as "face_detect".
            if (enableDownloadGroup.contains(detectName)) {
                return true
            }
            if (enableDownloadGroup.contains(unitName)) {
                return true
            }
            // Either marker in the group allows every scene.
            val isAiSettingEnable = enableDownloadGroup.contains("ai_settings") ||
                    enableDownloadGroup.contains("all_scene")
            // A null list returns the marker result, but an empty list returns false even with a
            // marker, because any() on an empty list is false.
            if (scenes == null) {
                return isAiSettingEnable
            } else {
                return scenes.any { enableDownloadGroup.contains(it) || isAiSettingEnable }
            }
        }
        return false
    }

    /**
     * Starts with a copy of the passthrough extras and writes every field over it.
     */
    fun toExtras(): Bundle {
        val bundle = Bundle()
        // Added first, so the fields written below win over stale copies in the passthrough
        // entries.
        this.extras?.let {
            bundle.putAll(it)
        }
        bundle.putString("package::package_name", appName)
        bundle.putLong("package::package_version", appVersion)
        // Only "package::sdk_version" is written; if sdkVersion is negative, reading the result
        // back falls through to "ai::key::client_protocol" from the copied extras.
        bundle.putInt("package::sdk_version", sdkVersion)
        bundle.putString("package::sdk_version_name", sdkName)
        bundle.putInt("package::unit_api_level", api)
        bundle.putBoolean(PARAM_KEY_FILTER_LOCAL_LLM, filterLocalLLM)
        bundle.putBoolean(PARAM_KEY_FILTER_CLOUD_UNIT, filterCloud)
        bundle.putBoolean(PARAM_KEY_FILTER_ONLINE, filterOnline)
        bundle.putBoolean(PARAM_KEY_FILTER_SWITCH_CLOSE, filterSwitchClose)
        bundle.putBoolean(PARAM_KEY_FILTER_ATTACH_LOCAL_LLM, filterAttachLocalLLM)
        bundle.putBoolean(PARAM_KEY_FILTER_NOT_LOCAL_LLM, filterNotLocalLLM)
        bundle.putBoolean(PARAM_KEY_FILTER_NOT_AUTO_DOWNLOAD, filterNotAutoDownload)
        bundle.putBoolean(PARAM_KEY_EXEMPT_LLM_AUTO_DOWNLOAD, exemptLLMAutoDownload)
        // When null the key is not written, so the value the passthrough extras held, if any,
        // remains.
        if (enableDownloadSdk != null) {
            bundle.putBoolean("ai::key::download_enable", enableDownloadSdk as Boolean)
        }
        bundle.putInt("package::core_sdk_version", coreSdkVersion)
        bundle.putString("ai::key::download_group", enableDownloadGroup)
        // Same rule as the download flag: a null scene leaves the extras' entry untouched.
        if (this.specifyScene != null) {
            bundle.putString("package::scene_name", specifyScene)
        }
        return bundle
    }
    /**
     * The data class copy() copies only the constructor properties, so every body property is set
     * by hand here; a new body property must be added to this list.
     */
    fun clone(): QueryFilter {
        val copyed = QueryFilter(
            this.appName,
            this.appVersion,
            this.sdkVersion,
            this.sdkName,
            this.api
        )
        copyed.filterLocalLLM = this.filterLocalLLM
        copyed.filterCloud = this.filterCloud
        copyed.filterOnline = this.filterOnline
        copyed.filterSwitchClose = this.filterSwitchClose
        copyed.filterAttachLocalLLM = this.filterAttachLocalLLM
        copyed.filterNotLocalLLM = this.filterNotLocalLLM
        copyed.filterNotAutoDownload = this.filterNotAutoDownload
        copyed.enableDownloadSdk = this.enableDownloadSdk
        copyed.enableDownloadGroup = this.enableDownloadGroup
        copyed.coreSdkVersion = this.coreSdkVersion
        copyed.specifyScene = this.specifyScene
        // Assigns the same Bundle reference, so changes to extras on either filter show up in
        // both.
        copyed.extras = this.extras
        copyed.exemptLLMAutoDownload = this.exemptLLMAutoDownload
        return copyed
    }
}
