/*
 * Holds one unit's configuration and decides whether that unit may be offered on this device and
 * to a given query. Values are filled in field by field, then moved between instances with build,
 * copy or copyAToB, and compared with diff, which reports changed fields as old and new strings.
 * isSupport checks the device alone: model, region, OTA environment, operator, OS and RAM limits.
 * isEnableWithFilter adds the query's rules on top of that and returns a verdict with a
 * DisableType reason. The to* methods snapshot the fields into other config types, and dumpInfo
 * prints them; the companion reads the device model eagerly and the OTA environment and operator
 * lazily, once per process, and every instance shares them.
 */
package com.oplus.aiunit.configuration.data.base

import android.os.Build
import android.os.Bundle
import com.google.gson.JsonObject
import com.oplus.ai.ui.base.compat.AiUseTypeRegistry
import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.utils.ApiVersionUtils
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.UnitTool
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.base.utils.wholepack.UnitInfo
import com.oplus.rensalia.configuration.data.DisableType
import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.aiunit.configuration.data.ProcessId
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitQueryConfig
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.UnitUseInIsSupportConfig
import com.oplus.rensalia.configuration.data.base.DependConfig
import com.oplus.rensalia.configuration.data.base.ForceUpdateConfig
import com.oplus.rensalia.configuration.data.local.CloudEraserConfig
import com.oplus.rensalia.configuration.data.local.DetectorConfig
import com.oplus.rensalia.configuration.data.local.ModelConfig
import com.oplus.rensalia.configuration.data.local.OapConfig
import com.oplus.rensalia.configuration.data.local.OcrDetectorConfig
import com.oplus.aiunit.core.data.AIConfig
import com.oplus.aiunit.core.data.SceneName
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.dump.IDumpInfo
import com.oplus.aiunit.third.mdp.data.UnitPublish
import dump.registry.DumpTag
import java.io.PrintWriter

/**
 * Open base for unit configs: subclasses may override clone, diff, isEnableWithFilter, isSupport,
 * the extras switches, the children lists, isValid and the install and running projections.
 */
open class UnitConfig : IDumpInfo {

    companion object {
        private const val TAG = "UnitConfig"
        /**
         * Read once when the class loads; isAllWhiteConditionMatch and isSupport match whiteModels
         * against this cached value, while isInWhiteModel reads Build.MODEL directly.
         */
        private val MODEL = Build.MODEL
        /**
         * Computed on first use and then reused; only its toString() form is compared against
         * otaRange.
         */
        private val OTA_TYPE by lazy { SystemPropertiesCompat.getEnvironment() }
        /**
         * Lowercased once, so isBlackOperator can compare it case-insensitively against a
         * lowercased blackOperators string.
         */
        private val OPERATOR by lazy { SystemPropertiesCompat.operator.lowercase() }

        @JvmStatic
        fun copyAToB(configA: UnitConfig, configB: UnitConfig, shallow: Boolean = false) {
            when {
                configA is OcrDetectorConfig && configB is OcrDetectorConfig -> {
                    configB.copyOcrDetector(configA, shallow)
                }
                configA is DetectorConfig && configB is DetectorConfig -> {
                    configB.copyDetector(configA, shallow)
                }
                configA is CloudEraserConfig && configB is CloudEraserConfig -> {
                    configB.copyEraser(configA, shallow)
                }
                configA is OapConfig && configB is OapConfig -> {
                    configB.copyOap(configA, shallow)
                }
                configA is ModelConfig && configB is ModelConfig -> {
                    configB.copyModel(configA, shallow)
                }
                else -> {
                    configB.copy(configA, shallow)
                }
            }
        }

        @JvmStatic
        fun isCloudEraser(unitName: String): Boolean {
            // Exact, case-sensitive match on two names; the instance method isCloudEraser()
            // delegates here with this config's unitName.
            return unitName == "cloud_aigc_segmentation" || unitName == "cloud_aigc_sdinpainting"
        }

        @JvmStatic
        fun isLocalCallSummary(unitName: String): Boolean {
            // These four names are also part of the wider set accepted by isCallSummary.
            return unitName == "offline_aigc_call_summarymtk" ||
                    unitName == "offline_aigc_call_summaryqcom" ||
                    unitName == "oap_nlp_llm_summarize_7b_mtk" ||
                    unitName == "oap_nlp_llm_summarize_7b_qcom"
        }

        @JvmStatic
        fun isOcr(unitName: String): Boolean {
            // Membership test against the OCR_UNITS collection declared on OcrDetectorConfig.
            return OcrDetectorConfig.OCR_UNITS.contains(unitName)
        }

        @JvmStatic
        fun isSpeechAsr(unitName: String): Boolean {
            // Exact match only, so "speech_asr_pro" is not accepted here; isSpeechAsrPro covers
            // that name.
            return unitName == "speech_asr"
        }
    }

    var unitName: String = ""
    var unitId: Int = 0
    // 决策算子接口名
    var detectName: String = ""
        get() = field.ifEmpty { unitName }
    var unitType: String = ""
    /**
     * Kept as a Long here, but toInstallConfig and toRunningConfig narrow it with toInt(), which
     * keeps only the low 32 bits of larger values.
     */
    var unitVersion: Long = 0
    /**
     * copy only overwrites this field when the source value is above 0, so a source with 0 leaves
     * the current value in place.
     */
    var publishVersion: Long = 0
    var priority: Int = 0
    var disabled: Boolean = false
    /**
     * Stored as a raw Int and turned back into a DisableType through DisableType.find whenever
     * isEnableWithFilter reports an unsupported unit.
     */
    var disableType: Int = DisableType.DEFAULT.type
    /**
     * Null means no allow-list: isSupportForApp lets every package through, but
     * isWhiteCallerSerious never matches.
     */
    var whiteApps: List<String>? = null
    var blackApps: List<String>? = null
    var sellSkip: Boolean = true
    var sellEnable: Boolean = false
    var preOtaEnable: Boolean = false
    /**
     * minProtocol and minApi are compared against the filter's sdkVersion and api; each check is
     * skipped when the filter reports 0 or less.
     */
    var minProtocol: Int = 0
    var minApi: Int = 0
    var process: String = ProcessId.MAIN.id
    var relates: List<Int>? = null
    var scenes: List<String>? = null
    var odmTypeFilter: List<String>? = null
    var isLLM: Boolean = false
    var isCloudApi: Boolean = false
        get() = if (UnitType.isLocalUnit(unitType)) field else true
    var preload: Boolean = false
    var needLogin: Boolean = false
    var runningInfo: RunningInfo? = null
    var tags: String? = null
    var custom: JsonObject? = null
    /**
     * whiteModels, whiteRegions, otaRange and blackOperators are matched as plain strings with
     * contains(), so a value that is a substring of the list also matches; isInWhiteModel and
     * isInWhiteRegion split on commas instead.
     */
    var whiteModels: String = ""
    var whiteRegions: String = ""
    /**
     * The three minimum limits default to 0, which never fails in isWhiteConditionsMatch.
     */
    var minColorApi: Int = 0
    var minAndroidApi: Int = 0
    var minRam: Int = 0
    var otaRange: String = ""
    var blackOperators: String = ""
    /**
     * Read by the filterNotAutoDownload rule in isEnableWithFilter.
     */
    var autoDownload: Boolean = true
    @Deprecated(message = "now effectively always false, i.e. never allow Orange to uninstall automatically due to the multi-process context")
    var autoUninstall: Boolean = false
    var globalPublishVersion: Long = 0
    var needSchedule: Boolean = false
    var needProcess: Boolean = false
    var notAllowPreempt: Boolean = false
    var isWholePack: Boolean = false
    var canBatchForceOverride: Boolean = false
    var batchFile: AIFile? = null
    var batchCheckInfo: Map<String, UnitInfo>? = null
    var updateBroadcast: UpdateBroadcastInfo? = null
    /**
     * Marks a unit tied to an LLM: filterAttachLocalLLM excludes it when the unit is local, and
     * filterNotLocalLLM keeps it.
     */
    var attachLLM = false
    var needApply: Boolean = false
    /**
     * 豁免LLM的自动下载规则
     */
    var exemptLLMAutoDownload = false
    //自动下载优先级
    var autoDownloadPriority: Int = -1
    // 强制优先级
    var forceTopPriority = false
    var forceUpdateVersionList: List<ForceUpdateConfig> = emptyList()

    /**
     * Volatile so that a write on one thread is visible to readers on other threads; each new
     * instance starts from Utils.getCachedRegion().
     */
    @Volatile
    var sourceRegion: String = Utils.getCachedRegion()

    /**
     * Checks are tried in order and the first failure returns false; an empty string means no
     * restriction. Example: whiteModels "M1,M2" on model M2, with empty whiteRegions and otaRange
     * and met minimum limits, returns true.
     */
    private fun isAllWhiteConditionMatch(): Boolean {
        return if (whiteModels.isNotEmpty() && !whiteModels.contains(MODEL)) {
            false
        } else if (whiteRegions.isNotEmpty() && !whiteRegions.contains(Utils.resolveRegion())) {
            false
        } else if (otaRange.isNotEmpty() && !otaRange.contains(OTA_TYPE.toString())) {
            false
        } else if (!isWhiteConditionsMatch()) {
            false
        } else {
            true
        }
    }

    /**
     * Both strings must be non-empty. Match is a substring test of the device operator inside the
     * lowercased list, so blackOperators "OpA,OpB" with operator "opb" returns true.
     */
    private fun isBlackOperator(): Boolean {
        if (blackOperators.isNotEmpty() && OPERATOR.isNotEmpty()) {
            val target = blackOperators.lowercase()
            if (target.contains(OPERATOR)) return true
        }
        return false
    }

    /**
     * preOtaEnable and isDeviceSellEnable below only grant access when the device also passes
     * every white condition; both are used in the unsupported branches of isEnableWithFilter.
     */
    private fun isDevicePreOtaEnable(): Boolean {
        return preOtaEnable && isAllWhiteConditionMatch()
    }

    private fun isDeviceSellEnable(): Boolean {
        return sellEnable && isAllWhiteConditionMatch()
    }

    /**
     * Used only when isEnableWithFilter gets a null filter. It needs either sell mode with
     * sellEnable, or an OTA version containing "PRE" in any case with preOtaEnable, and in both
     * cases isAllWhiteConditionMatch must also pass.
     */
    private fun isSellOrPreEnable(): Boolean {
        return if ((AppStatusOwner.isSellMode() && sellEnable) ||
            (SystemPropertiesCompat.getOtaVersion().contains("PRE", true) && preOtaEnable)) {
            isAllWhiteConditionMatch()
        } else {
            false
        }
    }

    /**
     * The OS API limit always applies. The OS version and RAM limits are skipped when the reported
     * value is 0 or less: minRam 8 with 6 GB total fails, but the same limit with a reported 0
     * passes.
     */
    private fun isWhiteConditionsMatch(): Boolean {
        return when {
            Build.VERSION.SDK_INT < minAndroidApi -> false
            ApiVersionUtils.oplusVersion < minColorApi && ApiVersionUtils.oplusVersion > 0 -> false
            Utils.getTotalMemGb() < minRam && Utils.getTotalMemGb() > 0 -> false
            else -> true
        }
    }

    /**
     * Returns false only when both the query and this unit opt into the LLM auto-download
     * exemption; in that case the two LLM filters in isEnableWithFilter do not apply.
     */
    private fun notExemptLLm(filter: QueryFilter): Boolean {
        return !(filter.exemptLLMAutoDownload && exemptLLMAutoDownload)
    }

    /**
     * Writes every field of this config into config, including unitVersion and publishVersion
     * without the conditions that copy applies. Lists, maps, JsonObject and the other objects are
     * assigned by reference, so both configs then point at the same instances.
     */
    fun build(config: UnitConfig) {
        config.unitName = this.unitName
        config.unitId = this.unitId
        config.detectName = this.detectName
        config.unitType = this.unitType
        config.unitVersion = this.unitVersion
        config.publishVersion = this.publishVersion
        config.priority = this.priority
        config.disabled = this.disabled
        config.disableType = this.disableType
        config.whiteApps = this.whiteApps
        config.blackApps = this.blackApps
        config.sellSkip = this.sellSkip
        config.sellEnable = this.sellEnable
        config.preOtaEnable = this.preOtaEnable
        config.minProtocol = this.minProtocol
        config.minApi = this.minApi
        config.process = this.process
        config.relates = this.relates
        config.scenes = this.scenes
        config.odmTypeFilter = this.odmTypeFilter
        config.isLLM = this.isLLM
        // Read through the getter, so a non-local source writes true into the target even if its
        // stored field was false.
        config.isCloudApi = this.isCloudApi
        config.preload = this.preload
        config.needLogin = this.needLogin
        config.needApply = this.needApply
        config.attachLLM = this.attachLLM
        config.runningInfo = this.runningInfo
        config.tags = this.tags
        config.custom = this.custom
        config.whiteModels = this.whiteModels
        config.whiteRegions = this.whiteRegions
        config.minColorApi = this.minColorApi
        config.minAndroidApi = this.minAndroidApi
        config.minRam = this.minRam
        config.otaRange = this.otaRange
        config.blackOperators = this.blackOperators
        config.autoDownload = this.autoDownload
        config.autoUninstall = this.autoUninstall
        config.globalPublishVersion = this.globalPublishVersion
        config.needSchedule = this.needSchedule
        config.needProcess = this.needProcess
        config.notAllowPreempt = this.notAllowPreempt
        config.isWholePack = this.isWholePack
        config.canBatchForceOverride = this.canBatchForceOverride
        config.batchFile = this.batchFile
        config.batchCheckInfo = this.batchCheckInfo
        config.updateBroadcast = this.updateBroadcast
        config.exemptLLMAutoDownload = this.exemptLLMAutoDownload
        config.autoDownloadPriority = this.autoDownloadPriority
        config.forceTopPriority = this.forceTopPriority
        config.forceUpdateVersionList = this.forceUpdateVersionList
        config.sourceRegion = this.sourceRegion
    }

    /**
     * The base version always produces a plain UnitConfig; a subclass must override it to get a
     * clone of its own type.
     */
    open fun clone(): UnitConfig {
        val config = UnitConfig()
        this.build(config)
        return config
    }

    /**
     * Copies from config into this. It is the reverse direction of build and applies two
     * exceptions: shallow keeps the current unitVersion, and publishVersion is only taken when it
     * is positive.
     */
    fun copy(config: UnitConfig, shallow: Boolean = false) {
        this.unitName = config.unitName
        this.unitId = config.unitId
        this.detectName = config.detectName
        this.unitType = config.unitType
        // 浅拷场景需要避免版本号变更
        if (!shallow) {
            this.unitVersion = config.unitVersion
        }
        // Example: this has publishVersion 5 and config has 0, so this keeps 5; config with 7
        // would replace it.
        if (config.publishVersion > 0) {
            this.publishVersion = config.publishVersion
        }
        this.priority = config.priority
        this.disabled = config.disabled
        this.disableType = config.disableType
        this.whiteApps = config.whiteApps
        this.blackApps = config.blackApps
        this.sellSkip = config.sellSkip
        this.sellEnable = config.sellEnable
        this.preOtaEnable = config.preOtaEnable
        this.minProtocol = config.minProtocol
        this.minApi = config.minApi
        this.process = config.process
        this.relates = config.relates
        this.scenes = config.scenes
        this.odmTypeFilter = config.odmTypeFilter
        this.isLLM = config.isLLM
        this.isCloudApi = config.isCloudApi
        this.preload = config.preload
        this.needLogin = config.needLogin
        this.needApply = config.needApply
        this.runningInfo = config.runningInfo
        this.attachLLM = config.attachLLM
        this.tags = config.tags
        this.custom = config.custom
        this.whiteModels = config.whiteModels
        this.whiteRegions = config.whiteRegions
        this.minColorApi = config.minColorApi
        this.minAndroidApi = config.minAndroidApi
        this.minRam = config.minRam
        this.otaRange = config.otaRange
        this.blackOperators = config.blackOperators
        this.autoDownload = config.autoDownload
        this.autoUninstall = config.autoUninstall
        this.globalPublishVersion = config.globalPublishVersion
        this.needSchedule = config.needSchedule
        this.needProcess = config.needProcess
        this.notAllowPreempt = config.notAllowPreempt
        this.isWholePack = config.isWholePack
        this.canBatchForceOverride = config.canBatchForceOverride
        this.batchFile = config.batchFile
        this.batchCheckInfo = config.batchCheckInfo
        this.updateBroadcast = config.updateBroadcast
        this.sourceRegion = config.sourceRegion
        this.exemptLLMAutoDownload = config.exemptLLMAutoDownload
        this.autoDownloadPriority = config.autoDownloadPriority
        this.forceTopPriority = config.forceTopPriority
        this.forceUpdateVersionList = config.forceUpdateVersionList
    }

    /**
     * Keys are field names and values are (old, new) pairs as strings; an empty map means no
     * recorded difference. Both helpers write into the same map, and a key checked by both ends up
     * with a single entry.
     */
    open fun diff(oldConfig: UnitConfig): Map<String, Pair<String, String>> {
        val diffMap = mutableMapOf<String, Pair<String, String>>()
        staticConfigFieldsDiff(diffMap, oldConfig)
        runtimeConfigFields(diffMap, oldConfig)
        return diffMap
    }

    private fun staticConfigFieldsDiff(
        diffMap: MutableMap<String, Pair<String, String>>,
        oldConfig: UnitConfig
    ) {
        // Both detectName values are compared through the getter, so an empty detectName compares
        // as its unitName.
        if (oldConfig.unitName != this.unitName) {
            diffMap["unitName"] = oldConfig.unitName to this.unitName
        }
        if (oldConfig.unitId != this.unitId) {
            diffMap["unitId"] = oldConfig.unitId.toString() to this.unitId.toString()
        }
        if (oldConfig.detectName != this.detectName) {
            diffMap["detectName"] = oldConfig.detectName to this.detectName
        }
        if (oldConfig.unitType != this.unitType) {
            diffMap["unitType"] = oldConfig.unitType to this.unitType
        }
        if (oldConfig.unitVersion != this.unitVersion) {
            diffMap["unitVersion"] = oldConfig.unitVersion.toString() to this.unitVersion.toString()
        }
        if (oldConfig.publishVersion != this.publishVersion) {
            diffMap["publishVersion"] =
                oldConfig.publishVersion.toString() to this.publishVersion.toString()
        }
        if (oldConfig.priority != this.priority) {
            diffMap["priority"] = oldConfig.priority.toString() to this.priority.toString()
        }
        if (oldConfig.disabled != this.disabled) {
            diffMap["disabled"] = oldConfig.disabled.toString() to this.disabled.toString()
        }
        if (oldConfig.disableType != this.disableType) {
            diffMap["disableType"] =
                oldConfig.disableType.toString() to this.disableType.toString()
        }
        // This change is recorded only when the old list had entries and the new one is null or
        // empty: old [a] to new [a, b] adds no entry.
        if (oldConfig.whiteApps != this.whiteApps) {
            if (!oldConfig.whiteApps.isNullOrEmpty() && this.whiteApps.isNullOrEmpty()) {
                diffMap["whiteApps"] = oldConfig.whiteApps.toString() to this.whiteApps.toString()
            }
        }
        if (oldConfig.blackApps != this.blackApps) {
            if (!oldConfig.blackApps.isNullOrEmpty() && this.blackApps.isNullOrEmpty()) {
                diffMap["blackApps"] = oldConfig.blackApps.toString() to this.blackApps.toString()
            }
        }
        if (oldConfig.sellSkip != this.sellSkip) {
            diffMap["sellSkip"] = oldConfig.sellSkip.toString() to this.sellSkip.toString()
        }
        if (oldConfig.sellEnable != this.sellEnable) {
            diffMap["sellEnable"] = oldConfig.sellEnable.toString() to this.sellEnable.toString()
        }
        if (oldConfig.preOtaEnable != this.preOtaEnable) {
            diffMap["preOtaEnable"] =
                oldConfig.preOtaEnable.toString() to this.preOtaEnable.toString()
        }
        if (oldConfig.minProtocol != this.minProtocol) {
            diffMap["minProtocol"] =
                oldConfig.minProtocol.toString() to this.minProtocol.toString()
        }
        if (oldConfig.minApi != this.minApi) {
            diffMap["minApi"] = oldConfig.minApi.toString() to this.minApi.toString()
        }
        if (oldConfig.process != this.process) {
            diffMap["process"] = oldConfig.process to this.process
        }
        // The same rule as for whiteApps applies here: only a non-empty old list becoming null or
        // empty is reported.
        if (oldConfig.relates != this.relates) {
            if (!oldConfig.relates.isNullOrEmpty() && this.relates.isNullOrEmpty()) {
                diffMap["relates"] = oldConfig.relates.toString() to this.relates.toString()
            }
        }
        // Any inequality counts here, including null versus an empty list, which shows as "null"
        // and "[]".
        if (oldConfig.scenes != this.scenes) {
            diffMap["scenes"] = oldConfig.scenes.toString() to this.scenes.toString()
        }
        if (oldConfig.odmTypeFilter != this.odmTypeFilter) {
            diffMap["odmTypeFilter"] =
                oldConfig.odmTypeFilter.toString() to this.odmTypeFilter.toString()
        }
        if (oldConfig.isLLM != this.isLLM) {
            diffMap["isLLM"] = oldConfig.isLLM.toString() to this.isLLM.toString()
        }
        if (oldConfig.exemptLLMAutoDownload != this.exemptLLMAutoDownload) {
            diffMap["exemptLLMAutoDownload"] =
                oldConfig.exemptLLMAutoDownload.toString() to this.exemptLLMAutoDownload.toString()
        }
        if (oldConfig.autoDownloadPriority != this.autoDownloadPriority) {
            diffMap["autoDownloadPriority"] =
                oldConfig.autoDownloadPriority.toString() to this.autoDownloadPriority.toString()
        }
        if (oldConfig.forceTopPriority != this.forceTopPriority) {
            diffMap["forceTopPriority"] =
                oldConfig.forceTopPriority.toString() to this.forceTopPriority.toString()
        }
        if (oldConfig.forceUpdateVersionList != this.forceUpdateVersionList) {
            diffMap["forceUpdateVersionList"] =
                oldConfig.forceUpdateVersionList.toString() to this.forceUpdateVersionList.toString()
        }
    }

    private fun runtimeConfigFields(
        diffMap: MutableMap<String, Pair<String, String>>,
        oldConfig: UnitConfig
    ) {
        // Compared through the getter, so changing unitType from a local to a non-local type alone
        // can show up as an isCloudApi change.
        if (oldConfig.isCloudApi != this.isCloudApi) {
            diffMap["isCloudApi"] =
                oldConfig.isCloudApi.toString() to this.isCloudApi.toString()
        }
        if (oldConfig.preload != this.preload) {
            diffMap["preload"] = oldConfig.preload.toString() to this.preload.toString()
        }
        if (oldConfig.needLogin != this.needLogin) {
            diffMap["needLogin"] = oldConfig.needLogin.toString() to this.needLogin.toString()
        }
        if (oldConfig.needApply != this.needApply) {
            diffMap["needApply"] = oldConfig.needApply.toString() to this.needApply.toString()
        }
        if (oldConfig.attachLLM != this.attachLLM) {
            diffMap["attachLLM"] = oldConfig.attachLLM.toString() to this.attachLLM.toString()
        }
        // runningInfo, custom, batchFile, batchCheckInfo and updateBroadcast are compared with
        // their own equals(), so what counts as a change depends on those types.
        if (oldConfig.runningInfo != this.runningInfo) {
            diffMap["runningInfo"] =
                oldConfig.runningInfo.toString() to this.runningInfo.toString()
        }
        if (oldConfig.tags != this.tags) {
            diffMap["tags"] = oldConfig.tags.toString() to this.tags.toString()
        }
        if (oldConfig.custom != this.custom) {
            diffMap["custom"] = oldConfig.custom.toString() to this.custom.toString()
        }
        if (oldConfig.whiteModels != this.whiteModels) {
            diffMap["whiteModels"] = oldConfig.whiteModels to this.whiteModels
        }
        if (oldConfig.whiteRegions != this.whiteRegions) {
            diffMap["whiteRegions"] = oldConfig.whiteRegions to this.whiteRegions
        }
        if (oldConfig.minColorApi != this.minColorApi) {
            diffMap["minColorApi"] =
                oldConfig.minColorApi.toString() to this.minColorApi.toString()
        }
        if (oldConfig.minAndroidApi != this.minAndroidApi) {
            diffMap["minAndroidApi"] =
                oldConfig.minAndroidApi.toString() to this.minAndroidApi.toString()
        }
        if (oldConfig.minRam != this.minRam) {
            diffMap["minRam"] = oldConfig.minRam.toString() to this.minRam.toString()
        }
        if (oldConfig.otaRange != this.otaRange) {
            diffMap["otaRange"] = oldConfig.otaRange to this.otaRange
        }
        if (oldConfig.blackOperators != this.blackOperators) {
            diffMap["blackOperators"] = oldConfig.blackOperators to this.blackOperators
        }
        if (oldConfig.autoDownload != this.autoDownload) {
            diffMap["autoDownload"] =
                oldConfig.autoDownload.toString() to this.autoDownload.toString()
        }
        if (oldConfig.autoUninstall != this.autoUninstall) {
            diffMap["autoUninstall"] =
                oldConfig.autoUninstall.toString() to this.autoUninstall.toString()
        }
        if (oldConfig.globalPublishVersion != this.globalPublishVersion) {
            diffMap["globalPublishVersion"] =
                oldConfig.globalPublishVersion.toString() to this.globalPublishVersion.toString()
        }
        if (oldConfig.needSchedule != this.needSchedule) {
            diffMap["needSchedule"] =
                oldConfig.needSchedule.toString() to this.needSchedule.toString()
        }
        if (oldConfig.needProcess != this.needProcess) {
            diffMap["needProcess"] =
                oldConfig.needProcess.toString() to this.needProcess.toString()
        }
        if (oldConfig.notAllowPreempt != this.notAllowPreempt) {
            diffMap["notAllowPreempt"] =
                oldConfig.notAllowPreempt.toString() to this.notAllowPreempt.toString()
        }
        if (oldConfig.isWholePack != this.isWholePack) {
            diffMap["isWholePack"] =
                oldConfig.isWholePack.toString() to this.isWholePack.toString()
        }
        if (oldConfig.canBatchForceOverride != this.canBatchForceOverride) {
            diffMap["canBatchForceOverride"] =
                oldConfig.canBatchForceOverride.toString() to this.canBatchForceOverride.toString()
        }
        if (oldConfig.batchFile != this.batchFile) {
            diffMap["batchFile"] = oldConfig.batchFile.toString() to this.batchFile.toString()
        }
        if (oldConfig.batchCheckInfo != this.batchCheckInfo) {
            diffMap["batchCheckInfo"] =
                oldConfig.batchCheckInfo.toString() to this.batchCheckInfo.toString()
        }
        if (oldConfig.updateBroadcast != this.updateBroadcast) {
            diffMap["updateBroadcast"] =
                oldConfig.updateBroadcast.toString() to this.updateBroadcast.toString()
        }
        if (oldConfig.sourceRegion != this.sourceRegion) {
            diffMap["sourceRegion"] = oldConfig.sourceRegion to this.sourceRegion
        }
        if (oldConfig.exemptLLMAutoDownload != this.exemptLLMAutoDownload) {
            diffMap["exemptLLMAutoDownload"] =
                oldConfig.exemptLLMAutoDownload.toString() to this.exemptLLMAutoDownload.toString()
        }
        if (oldConfig.autoDownloadPriority != this.autoDownloadPriority) {
            diffMap["autoDownloadPriority"] =
                oldConfig.autoDownloadPriority.toString() to this.autoDownloadPriority.toString()
        }
        if (oldConfig.forceTopPriority != this.forceTopPriority) {
            diffMap["forceTopPriority"] =
                oldConfig.forceTopPriority.toString() to this.forceTopPriority.toString()
        }
        if (oldConfig.forceUpdateVersionList != this.forceUpdateVersionList) {
            diffMap["forceUpdateVersionList"] =
                oldConfig.forceUpdateVersionList.toString() to this.forceUpdateVersionList.toString()
        }
    }

    /**
     * 检测是否可用
     */
    open fun isEnableWithFilter(filter: QueryFilter?): Pair<Boolean, DisableType> {
        // Computed once up front and reused by every branch below.
        val support = isSupport()
        if (filter == null) {
            // With no filter, an unsupported unit can still be enabled through sell mode or a PRE
            // OTA. Otherwise the result is isSupport itself, with a reason taken from disableType
            // even when support is true; a warning is logged on this path on every call.
            return if (!support && isSellOrPreEnable()) {
                true to DisableType.DEFAULT
            } else {
                LogUtil.warn(TAG, "isEnableWithFilter $this isSupport:$support")
                support to DisableType.find(disableType)
            }
        }

        return when {
            // 最低协议版本限制
            minProtocol > filter.sdkVersion && filter.sdkVersion > 0 ||
                minApi > filter.api && filter.api  > 0 -> {
                LogUtil.warn(TAG, "isEnableWithFilter $this protocol invalid. " +
                        "[${filter.sdkVersion}, ${filter.api}] < [$minProtocol, $minApi]")
                false to DisableType.LOW_PROTOCOL
            }
            // 运营商限制
            isBlackOperator() -> {
                LogUtil.warn(TAG, "isEnableWithFilter $this filterOperator $OPERATOR")
                false to DisableType.FILTER
            }

            //豁免LLM,不受静默下载等的影响
            filter.filterLocalLLM && isLocalLLM() && notExemptLLm(filter) -> {
                LogUtil.warn(TAG, "isEnableWithFilter $this filterLocalLLM")
                false to DisableType.FILTER
            }

            // Uses isLocal rather than isLocalExactly, so a local unit with isCloudApi true is
            // still excluded here.
            filter.filterAttachLocalLLM && attachLLM && isLocal() && notExemptLLm(filter) -> {
                LogUtil.warn(TAG, "isEnableWithFilter $this filterAttachLocalLLM")
                false to DisableType.FILTER
            }

            filter.filterNotAutoDownload && !autoDownload -> {
                LogUtil.debug(TAG, "isEnableWithFilter $this filterNotAutoDownload")
                false to DisableType.FILTER
            }
            // 不属于本地算子
            filter.filterCloud && isCloud() -> {
                LogUtil.warn(TAG, "isEnableWithFilter $this filterCloud")
                false to DisableType.FILTER
            }
            // 不能属于线上请求
            filter.filterOnline && isCloudExactly() -> {
                LogUtil.warn(TAG, "isEnableWithFilter $this filterOnline")
                false to DisableType.FILTER
            }
            // This keeps only units that are local LLMs or carry attachLLM; every other unit is
            // filtered out.
            filter.filterNotLocalLLM && !isLocalLLM() && !attachLLM -> {
                LogUtil.warn(TAG, "isEnableWithFilter $this filterNotLocalLLM")
                false to DisableType.FILTER
            }
            // 用户开关
            filter.filterSwitchClose && isLocal() &&
                    UnitTool.queryUserPreference(detectName) == 2 -> {
                LogUtil.warn(TAG, "isEnableWithFilter $this filterSwitchClose")
                false to DisableType.SWITCH_CLOSE
            }
            // Scene
            filter.specifyScene?.isNotEmpty() == true -> {
                val inScene = scenes?.contains(filter.specifyScene) ?: false
                if (!inScene && !SceneName.isAllScene(filter.specifyScene!!)) {
                    LogUtil.warn(TAG, "isEnableWithFilter $this specifyScene:${filter.specifyScene}")
                    false to DisableType.FILTER
                } else {
                    // fall through
                    if (support) {
                        // Supported unit: a blacklisted caller is checked before the extras
                        // switch, so BLACK_APP wins when both apply.
                        when {
                            isBlackCallerSerious(filter.appName) -> {
                                LogUtil.warn(TAG, "isEnableWithFilter $this black app ${filter.appName}")
                                false to DisableType.BLACK_APP
                            }

                            forceDisableByExtras(filter.extras) -> {
                                LogUtil.error(TAG, "isEnableWithFilter $this force disable by extras")
                                false to DisableType.FILTER
                            }
                            else -> support to DisableType.DEFAULT
                        }
                    } else {
                        // Unsupported unit: a white-listed caller, sell mode, a PRE OTA or the
                        // extras switch can each enable it, tried in this order. If none applies,
                        // the reason comes from disableType.
                        when {
                            isWhiteCallerSerious(filter.appName) -> {
                                LogUtil.debug(TAG, "isEnableWithFilter $this white app ${filter.appName}")
                                true to DisableType.DEFAULT
                            }

                            AppStatusOwner.isSellMode() && isDeviceSellEnable() -> {
                                LogUtil.debug(TAG, "isEnableWithFilter $this sell mode open")
                                true to DisableType.DEFAULT
                            }

                            SystemPropertiesCompat.getOtaVersion().contains("PRE", true)
                                    && isDevicePreOtaEnable() -> {
                                LogUtil.debug(TAG, "isEnableWithFilter $this pre ota open")
                                true to DisableType.DEFAULT
                            }

                            forceEnableByExtras(filter.extras) -> {
                                LogUtil.debug(TAG, "isEnableWithFilter $this force enable by extras")
                                true to DisableType.DEFAULT
                            }

                            else -> {
                                LogUtil.warn(TAG, "isEnableWithFilter $this not support")
                                false to DisableType.find(disableType)
                            }
                        }
                    }
                }
            }
            else -> {
                if (support) {
                    when {
                        isBlackCallerSerious(filter.appName) -> {
                            LogUtil.warn(TAG, "isEnableWithFilter $this black app ${filter.appName}")
                            false to DisableType.BLACK_APP
                        }

                        forceDisableByExtras(filter.extras) -> {
                            LogUtil.error(TAG, "isEnableWithFilter $this force disable by extras")
                            false to DisableType.FILTER
                        }
                        else -> support to DisableType.DEFAULT
                    }
                } else {
                    when {
                        isWhiteCallerSerious(filter.appName) -> {
                            LogUtil.debug(TAG, "isEnableWithFilter $this white app ${filter.appName}")
                            true to DisableType.DEFAULT
                        }

                        AppStatusOwner.isSellMode() && isDeviceSellEnable() -> {
                            LogUtil.debug(TAG, "isEnableWithFilter $this sell mode open")
                            true to DisableType.DEFAULT
                        }

                        SystemPropertiesCompat.getOtaVersion().contains("PRE", true)
                                && isDevicePreOtaEnable() -> {
                            LogUtil.debug(TAG, "isEnableWithFilter $this pre ota open")
                            true to DisableType.DEFAULT
                        }

                        forceEnableByExtras(filter.extras) -> {
                            LogUtil.debug(TAG, "isEnableWithFilter $this force enable by extras")
                            true to DisableType.DEFAULT
                        }

                        else -> {
                            LogUtil.warn(TAG, "isEnableWithFilter $this not support")
                            false to DisableType.find(disableType)
                        }
                    }
                }
            }
        }
    }

    /**
     * forceDisable needs disabled to be true and the device to fall outside the allowed model,
     * region or OTA range. whiteModels has no emptiness guard here, so it works as an exemption
     * list: disabled true, whiteModels "M1" on model M1, with empty whiteRegions and otaRange, is
     * not force-disabled. The operator and white-condition checks still apply afterwards.
     */
    open fun isSupport(): Boolean {
        val forceDisable = disabled && ((!whiteModels.contains(MODEL) || (whiteRegions.isNotEmpty() && !whiteRegions.contains(
            Utils.resolveRegion()
        ))) || (otaRange.isNotEmpty() && !otaRange.contains(OTA_TYPE.toString())))
        return !forceDisable && !isBlackOperator() && isWhiteConditionsMatch()
    }

    /**
     * 是否不禁用 caller 应用，这里为 package name
     */
    fun isSupportForApp(pkgName: String): Boolean {
        // A null whiteApps admits every package and a null blackApps blocks none. Example:
        // whiteApps [a] with package b gives false.
        return (whiteApps?.contains(pkgName) != false) && (blackApps?.contains(pkgName) != true)
    }

    /**
     * 算子禁用开关
     */
    open fun forceDisableByExtras(extras: Bundle?): Boolean {
        // The base returns false; subclasses can override it. isEnableWithFilter consults it only
        // for supported units, and forceEnableByExtras below only for unsupported ones.
        return false
    }

    /**
     * 算子启用开关
     */
    open fun forceEnableByExtras(extras: Bundle?): Boolean {
        return false
    }

    /**
     * The base has no children. The result feeds isCrossUpgrade, the dependency lists,
     * toInstallConfig and toRunningConfig.
     */
    open fun getChildren(): List<Int> {
        return arrayListOf()
    }

    open fun getChildrenDetail(): List<DependConfig> {
        return listOf()
    }

    /**
     * The own id comes first, then the children: unitId 7 with children [8, 9] gives [7, 8, 9]. A
     * non-local unit gives an empty list.
     */
    fun getDependencyIdsIfLocal(): List<Int> {
        return if (isLocal()) {
            arrayListOf(unitId).also { it.addAll(getChildren()) }
        } else {
            arrayListOf()
        }
    }

    /**
     * Same shape as getDependencyIdsIfLocal: this unit's own DependConfig first, then
     * getChildrenDetail(); a non-local unit gives an empty list.
     */
    fun getDependencyIfLocal(): List<DependConfig> {
        return if (isLocal()) {
            arrayListOf(DependConfig(unitId, true)).also { it.addAll(getChildrenDetail()) }
        } else {
            arrayListOf()
        }
    }

    fun getUnitPublish(): UnitPublish {
        // Builds a publish record from the current id, type and publishVersion, with success and
        // existence set to true and zero retries.
        return UnitPublish(unitId, unitType, publishVersion, querySuccess = true, isConfigExist = true, retryTimes = 0)
    }

    open fun getRelateUnits(): List<Int> {
        // Returns the stored list itself when it is present, and a new empty list when relates is
        // null.
        return relates ?: arrayListOf()
    }

    fun isArticleSummary(): Boolean {
        return unitName == "andes_article_summary" || unitName == "cloud_aigc_article_summary"
    }

    fun isAsr(): Boolean {
        return detectName == "audio_asr"
    }

    /**
     * A null caller or a null blackApps gives false.
     */
    fun isBlackCallerSerious(caller: String?): Boolean {
        if (caller == null) return false
        return blackApps?.contains(caller) == true
    }

    fun isCallSummary(): Boolean {
        return unitName == "offline_aigc_call_summarymtk" ||
                unitName == "offline_aigc_call_summaryqcom" ||
                unitName == "oap_nlp_llm_summarize_7b_mtk" ||
                unitName == "oap_nlp_llm_summarize_7b_qcom" ||
                unitName == "cloud_aigc_call_summary" ||
                unitName == "andes_call_summary" ||
                unitName == "speech_asr"
    }

    fun isCloud(): Boolean {
        return UnitType.isCloud(unitType)
    }

    fun isCloudEraser(): Boolean {
        return isCloudEraser(unitName)
    }

    /**
     * 线上算子
     */
    fun isCloudExactly(): Boolean {
        // Given the isCloudApi getter, this is true for every non-local unitType, and for a local
        // unit only when its stored isCloudApi is true.
        return isCloud() || isCloudApi
    }

    // 新配置中存在当前配置没有的子算子即视为跨版本升级
    fun isCrossUpgrade(newConf: UnitConfig): Boolean {
        // Only additions count: children [1, 2] against new [2, 3] gives true, and new [1] gives
        // false, since removed children are ignored.
        val newChildren = newConf.getChildren()
        val children = getChildren()
        return newChildren.any { !children.contains(it) }
    }

    fun isDetector(): Boolean {
        return UnitType.isDetector(unitType)
    }

    fun isEngineFramework(): Boolean {
        return unitId == 201326591 ||
                unitId == 218103813 ||
                unitId == 218103809 ||
                unitId == 218103811
    }

    fun isInWhiteModel(): Boolean {
        // Splits on commas without trimming, so "A, B" yields " B" and does not match model "B".
        // This class calls it only from dumpInfo.
        if (whiteModels.split(',').contains(android.os.Build.MODEL)) {
            return true
        }
        return false
    }

    fun isInWhiteRegion(): Boolean {
        // Uses Utils.getSystemRegion, while isSupport and isAllWhiteConditionMatch use
        // Utils.resolveRegion; this class calls it only from dumpInfo.
        if (whiteRegions.split(',').contains(Utils.getSystemRegion())) {
            return true
        }
        return false
    }

    /**
     * 是否完全依赖网络
     * 1. internet中access为true，necessary为true
     * 2. isCloudApi 为 true
     */
    fun isInternetNecessary(): Boolean {
        // When runningInfo and its internet entry are present, both access and necessary must be
        // true. Otherwise the result falls back to isCloudApi, which reads true for every
        // non-local unit type.
        return runningInfo?.internet?.let { it.access && it.necessary } ?: isCloudApi
    }

    fun isLLMGroup(): Boolean {
        // True if any entry of this unit's scenes appears in the registry's fullDetectNames; a
        // null scenes list gives false.
        val fullDetectNames = AiUseTypeRegistry.fullDetectNames
        return fullDetectNames.firstOrNull { scenes?.contains(it) == true } != null
    }

    /**
     * 本地算子
     */
    fun isLocal(): Boolean {
        return UnitType.isLocalUnit(unitType)
    }

    /**
     * 本地算子
     */
    fun isLocalExactly(): Boolean {
        // Because the getter returns the stored flag for local units, this means a local unit type
        // with isCloudApi stored as false.
        return isLocal() && !isCloudApi
    }

    /**
     * 本地大模型
     */
    fun isLocalLLM(): Boolean {
        return isLLM && isLocalExactly()
    }

    fun isModel(): Boolean {
        return UnitType.isModel(unitType)
    }

    fun isOap(): Boolean {
        return UnitType.isOap(unitType)
    }

    fun isOcr(): Boolean {
        return isOcr(unitName)
    }

    fun isPlugin(): Boolean {
        return UnitType.isPlugin(unitType)
    }

    fun isSpeechAsr(): Boolean {
        return isSpeechAsr(unitName)
    }

    fun isSpeechAsrPro(): Boolean {
        return unitName == "speech_asr_pro"
    }

    open fun isValid(): Pair<Boolean, Int> {
        // The base always reports valid; only the second value depends on whether the unit is
        // local.
        return true to if (isLocal()) 2 else 3
    }

    fun isWhiteCallerSerious(caller: String?): Boolean {
        if (caller == null) return false
        // Being on whiteApps counts only when the caller is not also on blackApps.
        return whiteApps?.contains(caller) == true && !isBlackCallerSerious(caller)
    }

    fun printIfNotEmpty(key: String, value: Any?, writer: IndentingPrintWriter) {
        // Skips null, empty and whitespace-only values. Numbers and booleans always print, since
        // "0" and "false" are not blank.
        if (!value?.toString().isNullOrBlank()) {
            writer.println("$key : $value")
        }
    }

    fun toAIConfig(): AIConfig {
        // support is computed once here, so the AIConfig does not follow later changes to this
        // config or to the device state.
        return AIConfig(detectName, unitId, unitVersion).apply {
            unitName = this@UnitConfig.unitName
            support = isSupport()
            minSdk = this@UnitConfig.minProtocol
            minApi = this@UnitConfig.minApi
        }
    }

    open fun toInstallConfig(): IUnitInstallConfig {
        // Each property of the anonymous object is initialised when it is created, so it is a
        // snapshot; batchCheckInfo and the children list are still shared by reference.
        return object : IUnitInstallConfig {
            override val publishVersion: Long = this@UnitConfig.publishVersion
            override val unitId: Int = this@UnitConfig.unitId
            override val unitName: String = this@UnitConfig.unitName
            override val unitType: String = this@UnitConfig.unitType
            override val unitVersion: Int = this@UnitConfig.unitVersion.toInt()
            override val detectName: String = this@UnitConfig.detectName
            override val batchCheckInfo: Map<String, UnitInfo>? = this@UnitConfig.batchCheckInfo
            override val children: List<Int> = this@UnitConfig.getChildren()
            override val disabled: Boolean = this@UnitConfig.disabled
            override val autoUninstall: Boolean = this@UnitConfig.autoUninstall
        }
    }

    fun toQueryConfig(): UnitQueryConfig {
        return UnitQueryConfig(publishVersion, unitId, unitName, unitVersion, preload)
    }

    open fun toRunningConfig(): UnitRunningConfig {
        // All derived flags (isLocalLLM, isSupport, isInternetNecessary and so on) are evaluated
        // once here. scenes gets a new mutable list, and runningInfo is passed through its own
        // copy().
        return UnitRunningConfig(
            publishVersion = publishVersion,
            unitId = unitId,
            unitName = unitName,
            unitType = unitType,
            unitVersion = unitVersion.toInt(),
            detectName = detectName,
            priority = priority,
            isLocalLLM = isLocalLLM(),
            runningInfo = runningInfo?.copy(),
            isPlugin = isPlugin(),
            isCloud = isCloud(),
            isCloudApi = isCloudApi,
            isLocal = isLocal(),
            isSupport = isSupport(),
            isInternetNecessary = isInternetNecessary(),
            scenes = scenes?.toMutableList(),
            minProtocol = minProtocol,
            minApi = minApi,
            needSchedule = needSchedule,
            sellSkip = sellSkip,
            disabled = disabled,
            children = getChildren(),
        )
    }

    override fun toString(): String {
        // Calls isSupport, so every log line that interpolates this config, as isEnableWithFilter
        // does, runs the device checks again.
        return "UnitConfig(${unitName}, $unitId, ${unitVersion}, ${publishVersion}, $unitType, $detectName, $sourceRegion, support:${isSupport()}, $autoDownloadPriority, $forceTopPriority, ${forceUpdateVersionList})"
    }

    fun toUnitUseInIsSupportConfig(): UnitUseInIsSupportConfig {
        return UnitUseInIsSupportConfig(
            whiteRegions = whiteRegions,
            whiteModels = whiteModels,
            minRam = minRam,
            minColorApi = minColorApi,
            minAndroidApi = minAndroidApi,
            minApi = minApi,
            otaRange = otaRange,
            disabled = disabled
        )
    }

    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) {
        // The writer must really be an IndentingPrintWriter; any other PrintWriter makes this cast
        // throw ClassCastException.
        val indentWriter = writer as IndentingPrintWriter
        writer.println("Config Info (Unit Id: $unitId, Unit Name: $unitName) Shows As Follow: ")
        printIfNotEmpty("Unit Type", unitType, indentWriter)
        printIfNotEmpty("API Name", detectName, indentWriter)
        printIfNotEmpty("Publish Version", publishVersion, indentWriter)
        printIfNotEmpty("Unit Version", unitVersion, indentWriter)
        printIfNotEmpty("isSupport", isSupport(), indentWriter)
        printIfNotEmpty("Priority", priority, indentWriter)
        printIfNotEmpty("Disabled", disabled, indentWriter)
        printIfNotEmpty("Disable Type", disableType, indentWriter)
        printIfNotEmpty("White Apps", whiteApps?.joinToString(", "), indentWriter)
        printIfNotEmpty("Black Apps", blackApps?.joinToString(", "), indentWriter)
        printIfNotEmpty("Sell Skip", sellSkip, indentWriter)
        printIfNotEmpty("Sell Enable", sellEnable, indentWriter)
        printIfNotEmpty("Pre OTA Enable", preOtaEnable, indentWriter)
        printIfNotEmpty("Min Protocol", minProtocol, indentWriter)
        printIfNotEmpty("Min API", minApi, indentWriter)
        printIfNotEmpty("Process", process, indentWriter)
        printIfNotEmpty("Relates", relates?.joinToString(", "), indentWriter)
        printIfNotEmpty("Scenes", scenes?.joinToString(", "), indentWriter)
        printIfNotEmpty("ODM Type Filter", odmTypeFilter?.joinToString(","), indentWriter)
        printIfNotEmpty("Is LLM", isLLM, indentWriter)
        printIfNotEmpty("Attach LLM", attachLLM, indentWriter)
        printIfNotEmpty("Exempt LLM AutoDownload", exemptLLMAutoDownload, indentWriter)
        printIfNotEmpty("Is Cloud API", isCloudApi, indentWriter)
        printIfNotEmpty("Preload", preload, indentWriter)
        printIfNotEmpty("Need Login", needLogin, indentWriter)
        printIfNotEmpty("Need Apply", needApply, indentWriter)
        printIfNotEmpty("Running Info", runningInfo.toJson(), indentWriter)
        printIfNotEmpty("Tags", tags, indentWriter)
        printIfNotEmpty("Need Schedule", needSchedule, indentWriter)
        printIfNotEmpty("Need Process", needProcess, indentWriter)
        printIfNotEmpty("Not Allow Preempt", notAllowPreempt, indentWriter)
        printIfNotEmpty("Is Whole Pack", isWholePack, indentWriter)
        printIfNotEmpty("Can Batch Force Override", canBatchForceOverride, indentWriter)
        printIfNotEmpty("Batch File", batchFile, indentWriter)
        printIfNotEmpty("Batch Check Info", batchCheckInfo, indentWriter)
        printIfNotEmpty("Min Color API", minColorApi, indentWriter)
        printIfNotEmpty("Min Android API", minAndroidApi, indentWriter)
        printIfNotEmpty("Min RAM", minRam, indentWriter)
        printIfNotEmpty("OTA Range", otaRange, indentWriter)
        printIfNotEmpty("Black Operators", blackOperators, indentWriter)
        printIfNotEmpty("Auto Download", autoDownload, indentWriter)
        printIfNotEmpty("Auto Uninstall", autoUninstall, indentWriter)
        printIfNotEmpty("Global Publish Version", globalPublishVersion, indentWriter)
        printIfNotEmpty("Update Broadcast", updateBroadcast, indentWriter)
        printIfNotEmpty("Relates Units", relates?.joinToString(", "), indentWriter)
        printIfNotEmpty("Source Region", sourceRegion, indentWriter)
        printIfNotEmpty("Auto Download Priority", autoDownloadPriority, indentWriter)
        printIfNotEmpty("Force Top Priority", forceTopPriority, indentWriter)
        printIfNotEmpty("Force UPDATE VERSION LIST", forceUpdateVersionList, indentWriter)
        // wm and wr come from the comma-split checks, which can differ from the substring matching
        // that isSupport uses.
        printIfNotEmpty("wm", isInWhiteModel(), indentWriter)
        printIfNotEmpty("wr", isInWhiteRegion(), indentWriter)
    }
}
