/*
 * Answers configuration queries about AI units by detect, scene or unit id. Most lookups go to the
 * UnitRouter, and its UnitConfig entries are converted into running, install or query configs. The
 * central path is queryDetectWrapperInfo: it fetches a detect's units, orders them by the user's
 * local or cloud preference and computes an integer state for each unit from enablement,
 * authorization, device conditions and download status. It also records the first available and
 * the first supported entry, which queryDetectInfo, querySimpleUnitInfo and getSupportOrAvailable
 * read. init posts preWork to the handler thread, where the router is loaded, a one-time compat
 * cleanup may run and a start event is dispatched. notifyUnitStateChange reacts to install-state
 * changes, and the dump methods print configuration details on demand.
 */
package com.oplus.aiunit.configuration

import android.content.Context
import android.os.Bundle
import android.os.Trace
import android.util.Log
import com.google.gson.JsonObject
import com.oplus.ai.ui.base.compat.AiUseTypeRegistry
import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.aiunit.base.compat.MDPSwitchCompat
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.loader.ConfigLoaderUtils
import com.oplus.rensalia.base.thread.AIDispatchers
import com.oplus.rensalia.base.thread.AIHandlerThread
import com.oplus.aiunit.base.utils.DirectoryPermissionHelper
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.base.utils.UnitTool
import com.oplus.rensalia.configuration.data.AssetInstallConfig
import com.oplus.rensalia.configuration.data.DisableType
import com.oplus.rensalia.configuration.data.HeavyUnitsUpdateConfig
import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.rensalia.configuration.data.OapProcessConfig
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.rensalia.configuration.data.QueryInfo
import com.oplus.rensalia.configuration.data.QuotaControlConfig
import com.oplus.rensalia.configuration.data.UnitQueryConfig
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.UnitUseInIsSupportConfig
import com.oplus.rensalia.configuration.data.base.DetectWrapper
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.aiunit.configuration.data.base.UnitInfoWrapper
import com.oplus.rensalia.configuration.UnitStateBroadcaster
import com.oplus.rensalia.configuration.data.local.LocalUnitStore
import com.oplus.rensalia.configuration.database.ConfigDataBaseManager
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.aiunit.core.data.AIConfig
import com.oplus.aiunit.core.data.SceneName
import com.oplus.aiunit.core.data.SimpleUnitInfo
import com.oplus.aiunit.core.data.UnitState
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.delegate.IdVersionPair
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.dump.IDumpInfo
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.aiunit.schedule.data.OapTaskInfo
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.aiunit.update.IQuotaControlConfigProvider
import com.oplus.aiunit.update.ITaskScheduleConfigProvider
import app.unit.schedule.IUnitManager
import dump.registry.DumpTag
import dratelin.event.UpdateEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking

/**
 * Collaborators declared with Koin's inject are resolved lazily on first access, so constructing
 * this class does not need the Koin graph to be complete. The router comes from
 * UnitRouter.getInstance on first use.
 */
internal class UnitConfigManager(val context: Context) : IUnitConfigManager, IDumpInfo,
    KoinComponent {

    /**
     * Checked at the start of preWork and set once the router is loaded, so a second posted
     * preWork returns immediately. It is marked volatile so that a write on the handler thread is
     * visible to readers on other threads.
     */
    @Volatile
    private var initFlag: Boolean = false

    private val router: UnitRouter by lazy { UnitRouter.getInstance(context) }

    private val unitManager: IUnitManager by inject()
    private val stateManager: TaskStateStore by inject()
    private val monitorManager: EventScheduler by inject()
    private val stateBoard: SystemStateProvider by inject()
    private val configDataBaseManager: ConfigDataBaseManager by inject()
    private val taskScheduleConfigProvider : ITaskScheduleConfigProvider by inject()
    private val quotaControlConfigProvider: IQuotaControlConfigProvider by inject()
    /**
     * In the shown code this scheduler is used only by dumpSendEvent. Job cancellation and the
     * startup events go through monitorManager.
     */
    private val sysMonitorManager: EventScheduler by inject()
    private val localUnitStore: LocalUnitStore by inject()

    /**
     * The system property is read once, on first use. Later changes to it have no effect on this
     * instance.
     */
    private val isDebugEnv: Boolean by lazy {
        SystemPropertiesCompat.getBoolean(DEBUG_PROPERTIES_UNIT_STATE_ENV)
    }

    /**
     * Returns at once. The loading work runs later on the shared handler thread, so callers must
     * not expect the router to be loaded when this returns.
     */
    fun init() {
        AIHandlerThread.handler.post(Runnable { preWork() })
    }

    /**
     * Reads the same stored timestamp that queryDetectInfo adds to its bundle on request and that
     * dumpUnitConfig prints as the last sync time.
     */
    override fun getConfigLastUpdateTime(): Long {
        return router.updateStore.getLastForceTime()
    }

    /**
     * 检测场景拥有的所有模型以及状态
     * firstSupportIndex 标识所有模型中第一个支持的模型索引，返回给外部
     */
    private fun queryDetectWrapperInfo(
        detectName: String,
        queryFilter: QueryFilter? = null
    ): DetectWrapper {
        // 查询当前detect下所有模型[组+某组下单独]
        val unitGroup = router.groupByDetectName(detectName)
        if (LogUtil.logLevel <= Log.DEBUG)
            Log.d("RensaLia-$TAG", "queryDetectInfo $detectName -> $unitGroup. $queryFilter")
        // A detect with no configured units yields a wrapper with an empty list. Callers then see
        // no available or supported entry.
        if (unitGroup.isNullOrEmpty()) {
            LogUtil.warn(TAG, "queryDetectInfo: unit config not found for $detectName")
            return DetectWrapper(detectName, ArrayList())
        }
        // Entries are appended to wrappers, the list handed to the DetectWrapper at construction.
        // The index fields on detectWrapper refer to positions in this list.
        val wrappers: ArrayList<UnitInfoWrapper> = ArrayList()
        val detectWrapper = DetectWrapper(detectName, wrappers)
        val preferences: Int
        // Only groups with more than one unit are reordered. A single unit keeps preference -1, so
        // isLocalFirst then depends only on the filter's isForceLocal flag.
        val sortedUnitGroup = if (unitGroup.size > 1) {
            val fixedPreferences = getUserPreferences(detectName)
            // A stored preference other than -1 is dropped back to -1 when a local unit in the
            // group is enabled but still needs a download. checkIfNeedResetUsePreference also
            // resets the stored use type as a side effect, which is why the loop below reads the
            // preference again.
            preferences = if (fixedPreferences != -1) {
                if (checkIfNeedResetUsePreference(
                        unitGroup, detectName,
                        queryFilter
                    )
                ) {
                    -1 // 本地模型需要下载时重置为自动
                } else {
                    fixedPreferences
                }
            } else {
                fixedPreferences
            }
            LogUtil.debug(TAG, "queryDetectInfo preferences $detectName -> $preferences")
            // For example, with preference 2 and the network up, cloud units are placed before
            // local ones. With -1 the order from the router is kept.
            sortUnitGroupDescending(unitGroup, preferences)
        } else {
            preferences = -1
            unitGroup
        }

        // When true, non-forced cloud units get state 905 below unless the filter forces cloud. An
        // explicit local preference and a forced-local filter have the same effect here.
        val isLocalFirst =
            preferences == 1
                    || (queryFilter != null && queryFilter.isForceLocal)

        // 存在强制使用的模型时只返回强制模型信息
        detectWrapper.isForceTopPriority = sortedUnitGroup.find { it.forceTopPriority } != null

        // 遍历所有模型
        sortedUnitGroup.forEachIndexed { index, c ->

            val userPreferences = getUserPreferences(detectName)
            // A unit with forceTopPriority uses its own locality instead of the detect-wide
            // local-first choice. A forced local unit thus makes ignoreLevelsInDetect true, while
            // a forced cloud unit makes it false and is never given 905.
            val ignoreLevelsInDetect = if (c.forceTopPriority) c.isLocalExactly() else isLocalFirst
            // The query result supplies enable, disableType and downloadType. Every state branch
            // below depends on it.
            val queryInfo = router.queryUnitInfoWithTypeSerious(c, queryFilter)
            if (LogUtil.logLevel <= Log.DEBUG)
                Log.d("RensaLia-$TAG", "queryDetectInfo: queryInfo = $queryInfo forceTopPriority:${c.forceTopPriority}")
            // Any downloadType other than 1 counts as a complete file. Only complete units go
            // through the power, battery, temperature, load, screen and charging checks.
            val isFullFile = queryInfo.downloadType != 1
            // Both load flags are only logged. They do not enter the state computation.
            val isMainProLoad = unitManager.isUnitInstalled(c.unitId)
            val isSubProcLoad = stateManager.containsTask(c.unitName)
            if (LogUtil.logLevel <= Log.DEBUG)
                Log.d("RensaLia-$TAG", "queryDetectInfo: isMainProLoad=$isMainProLoad isSubProcLoad=$isSubProcLoad fileComplete=$isFullFile")
            val isLocal = c.isLocalExactly()
            // A pair: first is the validity flag and second is the code used directly as the state
            // when the unit is invalid.
            val isOriginValid = c.isValid()
            val odmTypeFilter = c.odmTypeFilter
            // The when picks the first matching branch, so order decides the result. For example,
            // a disabled unit whose disableType is OFFLINE skips 13, fails the odm check if it
            // does not apply, and lands on 12. Any disabled unit stops before the authorization
            // and device checks.
            var state: Int = when {
                // Disabled for any reason other than OFFLINE gives 13. 13 is one of the states
                // isUnsupportedSelf always marks as self-unsupported.
                !queryInfo.enable && queryInfo.disableType != DisableType.OFFLINE -> 13
                // odm type check
                SystemPropertiesCompat.odmType.isNotEmpty() && !odmTypeFilter.isNullOrEmpty()
                        && odmTypeFilter.none { it.contains(SystemPropertiesCompat.odmType) } -> 913
                // Reached only by units disabled with type OFFLINE that passed the odm filter. It
                // gives 12, which is also always self-unsupported.
                !queryInfo.enable -> 12
                // A detect in the default switch list, in a domestic build, whose default switch
                // value reads 0, gets 7.
                c.detectName in SwitchCompat.defaultDetectNames && AppStatusOwner.isDomestic()
                        && MDPSwitchCompat.getSwitchDefaultEnable(BaseApplication.getApplication(), c.detectName) == 0 -> 7
                else -> {
                    // Activation is only checked for units that need apply, in a domestic build,
                    // and not skipped by sell mode. Outside debug mode they are treated as
                    // activated. In debug mode the queue-state property decides: -1 or 3 counts as
                    // activated, and any other value becomes the toast state.
                    val (authActivated, toastState) =
                        if (c.needApply && AppStatusOwner.isDomestic() && !(c.sellSkip && AppStatusOwner.isSellMode())) {
                            if (AppStatusOwner.isDebugMode()) {
                                val queueState = SystemPropertiesCompat.getInt("debug.rensalia.unit_queue_state", -1)
                                Pair<Boolean, Int>(queueState == -1 || queueState == 3, queueState)
                            } else {
                                Pair<Boolean, Int>(true, -1)
                            }
                        } else Pair<Boolean, Int>(true, -1)
                    // From here on the unit is enabled, since disabled units returned 12 or 13
                    // earlier, so the later enable checks always hold.
                    when {
                        // For example, queue state 0 gives 8 and 2 gives 10. Any other
                        // non-activated value gives 1, which isAvailable counts as available.
                        !authActivated -> {
                            when (toastState) {
                                0 -> 8
                                2 -> 10
                                else -> 1
                            }
                        }
                        // need login and not activated
                        !UnitTool.isAuthorized(c.needLogin, c.sellSkip) -> 11
                        // network not available
                        c.isInternetNecessary() && SwitchCompat.isPrivacyAgreementPending() -> 906
                        // if originUnitValid is false then return errorCode
                        !isOriginValid.first -> isOriginValid.second
                        // local priority and not forced to cloud
                        !isLocal && ignoreLevelsInDetect && (queryFilter == null || !queryFilter.isForceCloud) -> 905
                        // if current is onUnit when onCloud setting
                        isLocal && userPreferences == 2 -> 14

                        // if local and download needed
                        c.isLocal() && queryInfo.downloadType == 1 -> 6
                        //os state check
                        isFullFile && !stateBoard.isPowerSaveAvailable(c.runningInfo?.power) -> 902
                        // The device checks run in a fixed order: power save, battery,
                        // temperature, then system load. The first failing one sets the state, so
                        // a unit failing both battery and temperature reports 901.
                        isFullFile && !stateBoard.isBatteryAvailable(c.runningInfo?.battery) -> 901
                        isFullFile && !stateBoard.isTemperatureAvailable(c.runningInfo?.temperature) -> 904
                        isFullFile && !stateBoard.isSystemLoadAvailable(c.runningInfo?.overloadApp, c.runningInfo?.game) -> 903
                        // A local unit whose queryInfo reports downloadType 2 gets 4, which
                        // isAvailable includes in the available range.
                        c.isLocal() && queryInfo.downloadType == 2 -> 4
                        // only support on cloud
                        c.isCloudExactly() && queryInfo.enable -> 3
                        isLocal && queryInfo.enable -> 2

                        // Reached only by units that are neither exactly cloud nor exactly local.
                        // Only these get the screen (911) and charging (912) checks, and the
                        // fallback 1.
                        isFullFile && !stateBoard.isScreenAvailable(c.runningInfo?.screen) -> 911

                        isFullFile && !stateBoard.isChargingAvailable(c.runningInfo?.charging) -> 912

                        else -> 1
                    }
                }
            }

            // In the debug environment the computed state is replaced by the property value, 0
            // when unset. 0 is not available and is always self-unsupported.
            if (isDebugEnv) {
                LogUtil.debug(TAG, "queryDetectInfo isDebugEnv")
                state = SystemPropertiesCompat.getInt(
                    DEBUG_PROPERTIES_UNIT_STATE, 0
                )
            }
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i(
                    "RensaLia-$TAG",
                    "queryDetectInfo: state=$state unitName=${c.unitName} checkErrorCode=${
                        UnitState.toErrorCode(state)
                    }"
                )
            }

            // 存在强制模型时跳过非强制模型
            if (detectWrapper.isForceTopPriority && !c.forceTopPriority) {
                // The state of a non-forced unit is still computed and logged. The unit is just
                // left out of the wrappers when any unit in the group is forced to top priority.
                return@forEachIndexed
            }
            // This is the size of wrappers before the add, i.e. the index of the new entry. It can
            // differ from the forEachIndexed index once units have been skipped above.
            val safeIndex = wrappers.size
            wrappers.add(
                UnitInfoWrapper(SimpleUnitInfo(c.unitId, c.unitName, state).apply {
                    // Qualified with the outer class because inside apply the name isAvailable
                    // would resolve to the SimpleUnitInfo property.
                    isAvailable = this@UnitConfigManager.isAvailable(state)
                    isUnsupportedBySelf = isUnsupportedSelf(c, state, queryFilter)
                    // Exactly-local units report runType 0. Every other unit, including mixed
                    // ones, reports 1.
                    runType = if (c.isLocalExactly()) {
                        0
                    } else {
                        1
                    }
                }, c)
            )
            // The wrapper is marked LLM if any kept unit is an LLM, not only the first one.
            if (c.isLLM) {
                detectWrapper.isLLM = true
            }
            // The first available entry also becomes the first supported one when none has been
            // recorded yet. An entry can therefore set both indices at once.
            if (detectWrapper.firstAvailableIndex < 0 && wrappers[safeIndex].simpleInfo.isAvailable) {
                detectWrapper.firstAvailableIndex = safeIndex
                if (detectWrapper.firstSupportIndex < 0) {
                    detectWrapper.firstSupportIndex = safeIndex
                }
            }

            // An unavailable entry still counts as supported unless isUnsupportedSelf flagged it.
            // States such as 905 or 901 are supported but not available.
            if (detectWrapper.firstSupportIndex < 0 && !wrappers[safeIndex].simpleInfo.isUnsupportedBySelf) {
                detectWrapper.firstSupportIndex = safeIndex
            }
        }
        if (LogUtil.logLevel <= Log.DEBUG)
            Log.d("RensaLia-$TAG", "queryDetectInfo result = $detectWrapper")
        return detectWrapper
    }

    /**
     * Unlike queryDetectWrapperInfo, this uses the router's enabled group for the filter. It sorts
     * by the stored preference without any reset.
     */
    @Deprecated("", ReplaceWith("getDetectData"))
    override fun isDetectSupported(detectName: String, filter: QueryFilter?): Boolean {
        // 获取detect下所有模型
        val unitGroup = router.enabledGroupByDetect(detectName, filter)
        LogUtil.debug(TAG, "isDetectSupported $detectName. g = $unitGroup")
        if (unitGroup.isNullOrEmpty()) return false
        // 模型根据场景使用偏好排序
        val unitConfigs = sortUnitGroupDescending(detectName, unitGroup)
        // 遍历所有模型，如果有一个支持且NDD安装成功即为可用
        unitConfigs.forEach {
            // Returns true at the first unit, in preference order, that is enabled with complete
            // files. No state codes are computed here.
            if (router.queryUnitInfoWithTypeSerious(it, filter).isEnableAndFull()) return true
        }
        return false
    }

    @Deprecated("no use", ReplaceWith("isDetectSupported"))
    override fun isUnitSupported(unitName: String): Boolean {
        // Returns false for an unknown name. Otherwise it runs the router's query without a
        // filter.
        val r = router.getUnitByName(unitName)
        LogUtil.debug(TAG, "isUnitSupported $unitName. r = $r")
        if (r == null) return false
        // 获取对应模型NDD安装成功且支持即为可用
        return router.queryUnitInfoWithTypeSerious(r).isEnableAndFull()
    }

    override fun isLLMEnable(filter: QueryFilter?): Boolean {
        return router.isLLMEnable(filter)
    }

    override fun isUnitRunningAvailable(unitName: String, filter: QueryFilter): Boolean {
        return router.isUnitEnableAndComplete(unitName, filter)
    }

    /**
     * Commands named "drive" are never scheduled. Otherwise the unit type must match a non-empty
     * entry of the schedule config's type list, and then the unit's own needSchedule flag decides.
     * A missing config or an empty list yields false.
     */
    override fun isNeedToSchedule(oapTaskInfo: OapTaskInfo): Boolean {
        if (oapTaskInfo.commandName == "drive") {
            return false
        }
        val unitConfig = oapTaskInfo.unitConfig
        val unitType = unitConfig.unitType
        val currentTaskScheduleConfig = taskScheduleConfigProvider.taskScheduleConfig
        if (currentTaskScheduleConfig == null) {
            LogUtil.info(TAG, "isNeedToSchedule: unitType = $unitType, taskScheduleConfig is null, return false.")
            return false
        }
        LogUtil.info(TAG, "isNeedToSchedule: taskScheduleConfig = ${currentTaskScheduleConfig.toJson()}")
        val needScheduleUnitTypeList = currentTaskScheduleConfig.needScheduleUnitTypeList
        if (needScheduleUnitTypeList.isNullOrEmpty()) {
            LogUtil.info(TAG, "isNeedToSchedule: unitType = $unitType, needScheduleUnitTypeList is null, return false.")
            return false
        }
        // firstOrNull picks the first entry whose contains accepts the unit type. The unit's
        // needSchedule value is returned only through that entry, and every other path ends in
        // false.
        return needScheduleUnitTypeList
            .firstOrNull {
                it.contains(unitType)
            }?.takeIf { it.isNotEmpty() }?.let {
                val needSchedule = unitConfig.needSchedule
                LogUtil.info(TAG, "isNeedToSchedule: unitType = $unitType, needSchedule = $needSchedule")
                needSchedule
            } ?: run {
                LogUtil.info(TAG, "isNeedToSchedule: unitType = $unitType, config not support, return false.")
                false
            }
    }

    /**
     * Every unit of the detect with its computed state, in the order queryDetectWrapperInfo ranks them.
     */
    override fun querySimpleUnitInfo(detectName: String, filter: QueryFilter?): List<SimpleUnitInfo>? {
        // Only the per-unit summaries are returned. The first available and first supported
        // indices are dropped.
        return queryDetectWrapperInfo(detectName, filter).infoList.map { it.simpleInfo }
    }

    /**
     * Packs the ranked detect result into a Bundle. The summary state, run type and custom JSON
     * come from the first available entry, else the first supported one, else the first entry. An
     * empty detect gives state 0 and runType -1.
     */
    override fun queryDetectInfo(detectName: String, filter: QueryFilter?): Bundle {
        LogUtil.debug(TAG, "getDetectData: detectName = $detectName.")
        val dataBundle = Bundle()
        val result = queryDetectWrapperInfo(detectName, filter)
        val unitInfoList = result.infoList
        // The indices are bounds-checked against the list, so negative or stale values simply
        // select the next fallback.
        val firstAvailable = result.firstAvailableIndex >= 0 && result.firstAvailableIndex < unitInfoList.size
        val firstSupported = result.firstSupportIndex >= 0 && result.firstSupportIndex < unitInfoList.size
        val firstUnSupported = !firstSupported

        val configs = arrayListOf<AIConfig>()
        val (state, runType, custom) = when {
            firstAvailable -> {
                val infoWrapper = unitInfoList[result.firstAvailableIndex]
                val simpleUnitInfo = infoWrapper.simpleInfo
                val unit = infoWrapper.unitInfo
                // Callers whose sdkVersion is at least 143 also receive the chosen unit as an
                // AIConfig marked supported. A missing filter counts as version 0.
                if ((filter?.sdkVersion ?: 0) >= 143) {
                    configs += unit.toAIConfig().also {
                        it.support = true
                    }
                }
                Triple(simpleUnitInfo.state, simpleUnitInfo.runType, unit.custom)
            }
            firstSupported -> {
                val infoWrapper = unitInfoList[result.firstSupportIndex]
                val simpleUnitInfo = infoWrapper.simpleInfo
                val unit = infoWrapper.unitInfo
                if ((filter?.sdkVersion ?: 0) >= 143) {
                    configs += unit.toAIConfig().also {
                        it.support = true
                    }
                }
                Triple(simpleUnitInfo.state, simpleUnitInfo.runType, unit.custom)
            }
            // With nothing supported, every unit is serialized with support false for new-enough
            // callers, and the first entry's state and run type are reported.
            unitInfoList.isNotEmpty() -> {
                val infoWrapper = unitInfoList[0]
                val simpleUnitInfo = infoWrapper.simpleInfo
                val unit = infoWrapper.unitInfo
                if ((filter?.sdkVersion ?: 0) >= 143) {
                    unitInfoList.forEach {
                        configs += it.unitInfo.toAIConfig().also {
                            it.support = false
                        }
                    }
                }
                Triple(simpleUnitInfo.state, simpleUnitInfo.runType, unit.custom)
            }
            else -> {
                Triple<Int, Int, JsonObject?>(0, -1, null)
            }
        }
        val isLlmUnit = result.isLLM
        val simpleList = unitInfoList.map { it.simpleInfo }
        // The full ranked summary list is always included, whichever entry supplied the summary
        // fields.
        dataBundle.putString("package::unit_name", detectName)
        dataBundle.putParcelableArrayList(
            "ai::key::detect_data_unit_info_list",
            ArrayList(simpleList)
        )
        // The custom entry is put only when the chosen unit has custom JSON.
        custom?.let {
            dataBundle.putString("ai::key::unit_config_custom", it.toString())
        }
        dataBundle.putInt("ai::key::detect_data_state", state)
        dataBundle.putBoolean(
            "ai::key::detect_data_available",
            firstAvailable
        )
        dataBundle.putBoolean(
            "ai::key::detect_data_unavailable_self",
            firstUnSupported
        )
        dataBundle.putBoolean(
            "package::unit_supported",
            firstSupported
        )
        dataBundle.putBoolean(
            "ai::key::detect_data_llm",
            isLlmUnit
        )
        dataBundle.putInt(
            "ai::key::detect_data_run_type",
            runType
        )
        // The AIConfig list is serialized only when it is non-empty, which needs an sdkVersion of
        // at least 143 and at least one unit.
        if (configs.isNotEmpty()) {
            val encodeString = ParseUtil.toJsonString(configs)
            dataBundle.putString("package::ai_config_list", encodeString)
        }

        // The last update time is added only when the filter's extras ask for it. A missing filter
        // or missing extras leave it out.
        val needConfigUpdateTime = filter?.extras?.getBoolean("ai::key::need_config_update_time", false) ?: false
        if (filter != null && needConfigUpdateTime) {
            LogUtil.debug(TAG, "queryDetectInfo: query config last update time")
            dataBundle.run {
                putLong(
                    "package::detect_config_last_update_time",
                    router.updateStore.getLastForceTime())
            }
        }
        return dataBundle
    }

    /**
     * These lookups return null for an unknown unit name or id. Otherwise they convert the
     * router's UnitConfig into the requested view.
     */
    override fun queryUnitRunningConfig(unitName: String): UnitRunningConfig? {
        return router.getUnitByName(unitName)?.toRunningConfig()
    }

    override fun queryUnitRunningConfig(unitId: Int): UnitRunningConfig? {
        return router.getUnitById(unitId)?.toRunningConfig()
    }

    override fun queryUnitInstallConfig(unitName: String): IUnitInstallConfig? {
        return router.getUnitByName(unitName)?.toInstallConfig()
    }

    override fun queryUnitInstallConfig(unitId: Int): IUnitInstallConfig? {
        return router.getUnitById(unitId)?.toInstallConfig()
    }

    override fun queryEnabledUnitConfigByScene(
        sceneName: String,
        filter: QueryFilter?
    ): List<IUnitInstallConfig> {
        return router.localEnabledGroupByScene(sceneName, filter).map { it.toInstallConfig() }
    }

    override fun queryPreloadUnitConfig(
        groupName: String,
        filter: QueryFilter?,
        isScene: Boolean
    ): List<UnitQueryConfig> {
        // The filter argument is ignored here, and the router is asked with a null filter. Only
        // units marked preload are returned.
        val group =
            if (isScene) router.enabledGroupByScene(groupName, null) else router.enabledGroupByDetect(
                groupName, null
            )
        return group.filter {
            it.preload
        }.map {
            it.toQueryConfig()
        }
    }

    override fun queryUnitConfigById(unitId: Int): UnitQueryConfig? {
        return router.getUnitById(unitId)?.toQueryConfig()
    }

    override fun queryAllUnitConfigs(predicate: (UnitRunningConfig) -> Boolean): List<UnitRunningConfig> {
        // Every unit in the table is converted before the predicate runs, so the cost grows with
        // the whole table.
        return router.unitTable.values
            .map { it.toRunningConfig() }
            .filter(predicate)
    }

    override fun queryAllUnitInstallConfig(predicate: (IUnitInstallConfig) -> Boolean): List<IUnitInstallConfig> {
        // The predicate sees a converted install config. Each match is converted again for the
        // result.
        return router.getUnitTable { predicate(it.toInstallConfig()) }
            .map { it.toInstallConfig() }
    }

    override fun queryUnusedUnits(): List<IdVersionPair> {
        return router.calculateLegacy()
    }

    override fun notifyUnitStateChange(
        unitId: Int,
        unitVersion: Int,
        state: Int,
        oldConfig: InstallConfiguration?
    ) {
        // State 0 checks for a legacy version, cancels job 2001 and deletes the preinstalled files
        // of the old configuration when the version went up. State 1 passes on to
        // uninstallOldVersionOnLaunched. State 3 deletes the preinstalled files found through the
        // local store. Any other state does nothing.
        when (state) {
            0 -> {
                scheduleCleanseLegacyIfNeed(unitId)
                monitorManager.cancelJob(2001)
                // The int version is widened to Long to compare with the old configuration's
                // version.
                if (isPreinstalledUpgraded(unitId, unitVersion.toLong(), oldConfig)) {
                    LogUtil.info(
                        TAG,
                        "notifyUnitStateChange, installed unit is upgraded, id = $unitId, version = $unitVersion, delete old version"
                    )
                    deleteDataPreinstallUnit(unitId, oldConfig)
                }
            }
            1 -> uninstallOldVersionOnLaunched(unitId, unitVersion)
            3 -> deleteDataPreinstallUnit(unitId)
        }
    }

    // handle unit old version after update
    override fun uninstallOldVersionOnLaunched(id: Int, curVersion: Int) {
        // Does nothing for an id the router does not know. Otherwise the current version is handed
        // to the unit manager through setUnitState.
        val r = router.getUnitById(id)
        if (r == null) {
            return
        }
        LogUtil.info(
            TAG,
            "uninstallOldVersionOnLaunched uninstall old versions for id=$id curVersion=$curVersion"
        )
        unitManager.setUnitState(id, curVersion)

    }

    override fun queryUnitInfoByGroup(
        groupName: String,
        filter: QueryFilter,
        isScene: Boolean
    ): QueryInfo {
        // isScene only selects between the router's scene query and its detect query. Both take
        // the same filter.
        return if (isScene) {
            router.queryEnableSceneInfoWithTypeSerious(groupName, filter)
        } else {
            router.queryEnableDetectInfoWithTypeSerious(groupName, filter)
        }
    }

    override fun queryUnitFiles(
        groupName: String,
        sceneOrDetect: Int,
        filter: QueryFilter,
        unitIds: List<Int>?,
        detectNames: List<String>?
    ): List<AIFile> {
        // For scenes (0), the checks run in this order: the all-scene name, "heavy_scene",
        // explicit unit ids, explicit detect names, then the named scene. Any other value uses
        // ids, detect names, then the named detect.
        return when (sceneOrDetect) {
            0 -> {
                if (SceneName.isAllScene(groupName)) {
                    router.allNeedDownloadFiles(filter)
                } else if (groupName == "heavy_scene") {
                    router.allNeedDownloadFilesInHeavyScene(filter)
                } else if (!unitIds.isNullOrEmpty()) {
                    // This clears specifyScene on the caller's filter object, and the change
                    // remains visible to the caller after the call.
                    filter.specifyScene = null
                    router.getAllDownloadFileByIds(unitIds, filter)
                } else if (!detectNames.isNullOrEmpty()) {
                    filter.specifyScene = null
                    router.getAllDownloadFileByDetects(detectNames, filter)
                } else {
                    router.allNeedDownloadFilesByScene(groupName, filter)
                }
            }
            else -> {
                if (!unitIds.isNullOrEmpty()) {
                    router.getAllDownloadFileByIds(unitIds, filter)
                } else if (!detectNames.isNullOrEmpty()) {
                    router.getAllDownloadFileByDetects(detectNames, filter)
                } else {
                    router.allNeedDownloadFilesByDetect(groupName, filter)
                }
            }
        }
    }

    /**
     * Delegates with no arguments, which dumps all unit configs followed by the change log grouped
     * by id.
     */
    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) {
        dumpInfo(dumpTag, writer, arrayOf())
    }

    override fun queryLocalLLMSettingsNames(filter: QueryFilter): List<String> {
        return router.queryLocalLLMSettingsNames(filter)
    }

    override fun queryLocalFileSizeBySceneName(sceneName: String, filter: QueryFilter?): Long {
        return router.getLocalFileSizeBySceneName(sceneName, filter)
    }

    override fun checkUnitValidBySceneName(sceneName: String, filter: QueryFilter?): Boolean {
        return router.checkLocalValidBySceneName(sceneName, filter)
    }

    override fun checkUnitValidBySceneNames(
        sceneNames: List<String>,
        filter: QueryFilter?
    ): Map<String, Boolean> {
        return router.checkLocalValidBySceneNames(sceneNames, filter)
    }

    override fun queryUnitUseInIsSupportConfig(unitId: Int): UnitUseInIsSupportConfig? {
        return router.getUnitById(unitId)?.toUnitUseInIsSupportConfig()
    }

    override fun queryPendingDownloadSizeByScene(sceneName: String, filter: QueryFilter?): Long {
        return router.allNeedDownloadSizeByScene(sceneName, filter)
    }

    /**
     * Keys are unit ids. If two asset configs share an id, toMap keeps the later one.
     */
    override fun queryUnitConfigsWithPreFile(): Map<Int, Long> {
        return router.assetConfigs.filter {
            it.preinstallWithUnit
        }.map {
            it.unitId to it.unitVersion
        }.toMap()
    }

    override fun queryPreinstallAssetsConfig(): List<AssetInstallConfig> {
        return router.getFilteredPreinstallAssets().map { it.toInstallConfig() }
    }

    /**
     * In the shown branches, only QuotaControlConfig can produce a non-null result, taken from the
     * quota provider. Every other class yields null.
     */
    override fun <T : Any> queryCommonConfig(classType: KClass<T>): T? {
        var result: Any? = null
        when (classType) {
            HeavyUnitsUpdateConfig::class -> {
            }

            QuotaControlConfig::class -> {
                quotaControlConfigProvider.quotaControlConfig?.run { result = this }
            }
        }
        // An unchecked cast. The result matches T only because each branch assigns a value of the
        // class that was asked for.
        return result as T?
    }

    override fun updateUnitToAutoDownload(unitIds: List<Int>, caller: String) {
        router.forceAutoDownload(unitIds, caller)
    }

    override fun updateInstalledUnitConfig(unitId: Int, unitType: UnitType) {
        router.mergeWhenFileInstalled(unitId, unitType)
    }

    private fun isPreinstalledUpgraded(
        id: Int,
        version: Long,
        oldConfig: InstallConfiguration?
    ): Boolean {
        // True only when an old configuration exists and the new version is higher. For example,
        // old 5 and new 6 gives true, and new 5 gives false.
        return if (oldConfig == null || version <= oldConfig.version) {
            LogUtil.info(
                TAG,
                "isPreinstalledUpgraded, preinstall upgrade false, " +
                        "id = $id, oldVersion = ${oldConfig?.version}, newVersion = $version"
            )
            false
        } else true
    }

    private fun sortUnitGroupDescending(
        unitGroup: List<UnitConfig>, preferences: Int
    ): List<UnitConfig> {
        // The network state is read once per sort, so a preference of 0 orders by connectivity at
        // the time of the call.
        val isNetworkAvailable = stateBoard.isNetworkAvailable()
        val priorityLocal = preferences == 1
                || (preferences == 0 && !isNetworkAvailable)
        val priorityCloud = preferences == 2
                || (preferences == 0 && isNetworkAvailable)
        // 按偏好把本地或云端模型排在前面
        val result = unitGroup.sortedWith { first, second ->
            when {
                // compareTo on Booleans ranks false before true. With a local first and a cloud
                // second, the comparison gives -1, so the local unit comes first.
                priorityLocal -> second.isLocalExactly().compareTo(first.isLocalExactly())
                priorityCloud -> first.isLocalExactly().compareTo(second.isLocalExactly())
                else -> 0
            }
        }
        if (LogUtil.logLevel <= Log.INFO)
            Log.i(
                "RensaLia-$TAG",
                "sortUnitGroupDescending: priorityLocal = $priorityLocal, priorityCloud = $priorityCloud. $result"
            )
        return result
    }

    private fun sortUnitGroupDescending(
        detectName: String, unitGroup: List<UnitConfig>
    ): List<UnitConfig> {
        // Uses the fixed preference without the download-reset check done in
        // queryDetectWrapperInfo.
        val preferences = getUserPreferences(detectName)
        return sortUnitGroupDescending(unitGroup, preferences)
    }

    override fun queryOapProcessConfig(configName: String): OapProcessConfig? {
        // The newest stored config of that name is returned. It is not looked up in the router.
        val allOapConfig = ConfigLoaderUtils.getNewestConfig(configName, OapProcessConfig::class.java)
        return allOapConfig
    }

    private fun checkIfNeedResetUsePreference(
        configGroup: List<UnitConfig>,
        detectName: String,
        queryFilter: QueryFilter? = null,
    ): Boolean {
        // 检查组中本地模型是否需要下载，需要则重置为智能优先
        if (LogUtil.logLevel <= Log.DEBUG)
            Log.d("RensaLia-$TAG", "checkIfNeedResetUserPreference $detectName")
        // Collects LLM units that are not cloud APIs, plus units that are exactly local.
        val localAioConfig = mutableListOf<UnitConfig>()
        for (config in configGroup) {
            if ((config.isLLM && !config.isCloudApi) || config.isLocalExactly()) {
                localAioConfig.add(config)
            }
        }
        for (config in localAioConfig) {
            val queryInfo = router.queryUnitInfoWithTypeSerious(config, queryFilter)
            if (LogUtil.logLevel <= Log.DEBUG)
                Log.d("RensaLia-$TAG", "checkIfNeedResetUserPreference query result: $queryInfo")
            // The first enabled local unit that still needs a download (downloadType 1) triggers a
            // reset. The result of the reset is returned, so a detect without a scene mapping
            // still yields false.
            if (queryInfo.enable && queryInfo.downloadType == 1) {
                return resetPreferences(detectName)
            }
        }
        return false
    }

    /**
     * Without a scene mapping or a local service name, the stored value is returned as is. If the
     * local service is valid, an unset value (-1) takes the scene's default use type. If it is not
     * valid, the result becomes -1 whatever was stored.
     */
    private fun fixPreferences(detectName: String, preferences: Int): Int {
        var fixedPreferences = preferences
        val sceneName = SwitchCompat.sceneGroupMap[detectName] ?: return fixedPreferences
        val serviceName = AiUseTypeRegistry.getLocalServiceName(sceneName) ?: return fixedPreferences
        if (checkUnitValidBySceneName(serviceName, null)) {
            // 当开关未指定时, 检查默认开关
            if (preferences == -1) {
                // 检查默认偏好
                val defaultPreferences = AiUseTypeRegistry.getDefaultUseType(sceneName)
                fixedPreferences = defaultPreferences
                LogUtil.info(TAG, "fix preferences with detectName: $detectName, scene: $sceneName, fixedPreferences: $fixedPreferences")
            }
        } else {
            fixedPreferences = -1
        }
        return fixedPreferences
    }

    private fun resetPreferences(detectName: String): Boolean {
        // A missing mapping is turned into the empty string, so both cases fail the same way and
        // return false without touching the stored setting.
        val sceneName = SwitchCompat.sceneGroupMap[detectName] ?: ""
        if (sceneName.isEmpty()) {
            if (LogUtil.logLevel <= Log.INFO)
                Log.i("RensaLia-$TAG", "reset preferences fail by detectName match failure")
            return false
        }
        SwitchCompat.resetOfflinePkgUseType(arrayListOf(sceneName))
        if (LogUtil.logLevel <= Log.INFO)
            Log.i("RensaLia-$TAG", "reset preferences success by scenes $sceneName")
        return true
    }

    private fun isAvailable(it: Int): Boolean {
        // Only states 1 to 4 count as available. For example, 2 is available, while 6 and 905 are
        // not.
        return it >= 1 && it <= 4
    }

    private fun isUnsupportedSelf(config: UnitConfig, it: Int, queryFilter: QueryFilter?): Boolean {
        // States 0, 12 and 13 are always self-unsupported. State 6 is added only when there is no
        // filter, or the filter marks neither a download client for this unit nor a query client.
        var selfUnsupported =
            it == 0 || it == 12 || it == 13
        if (queryFilter == null || !(queryFilter.isDownloadClient(
                config.detectName,
                config.unitName,
                config.scenes
            ) || queryFilter.isQueryClient)
        ) {
            selfUnsupported = selfUnsupported || it == 6
            if (selfUnsupported) {
                LogUtil.info(TAG, "isUnsupportedSelf by $it")
            }
        }
        return selfUnsupported
    }

    /**
     * Runs on the handler thread. The order is compat cleanup, router load, OCR status update and
     * cleanup jobs. initFlag is set before the directory permission steps, the trace end and the
     * start event.
     */
    private fun preWork() {
        if (initFlag) return
        val preWorkStartTime = System.currentTimeMillis()
        Trace.beginSection("UnitConfigManager#preWork")
        UnitTool.setLlmRunning(false)
        // 是否需要进行升级处理, 优先处理compat, 再进行init()
        val lastRunAppVersion = router.lastRunAppVersion
        // The compat cleanup runs only when a previous version was recorded (greater than 0) and
        // that version is below FRAMEWORK_UPGRADE_VERSION.
        if (lastRunAppVersion > 0 && lastRunAppVersion < FRAMEWORK_UPGRADE_VERSION) {
            doCompat1()
        }

        router.load()
        router.updateOcrStatusToSuperText()

        scheduleStartUpCleanse()
        initFlag = true

        // 设置基础目录权限
        runCatching {
            // All permission calls share one runCatching, so the first failure skips the
            // directories after it and is only logged.
            DirectoryPermissionHelper.setReadableExecutable(File(context.getDataDir().getAbsolutePath()))
            val preinstalledDir = context.getDir("preinstalled", Context.MODE_PRIVATE)
            DirectoryPermissionHelper.setReadableExecutable(preinstalledDir)
            DirectoryPermissionHelper.setReadableExecutable(File(preinstalledDir, "Plugin"))
            DirectoryPermissionHelper.setReadableExecutable(File(context.getFilesDir().getAbsolutePath()))
            DirectoryPermissionHelper.setReadableExecutable(File(context.getFilesDir(), "Plugin"))
            DirectoryPermissionHelper.setReadableExecutable(File(context.getFilesDir(), "OAP"))
            DirectoryPermissionHelper.setReadableExecutable(File(context.getFilesDir(), "OAA"))
            DirectoryPermissionHelper.setReadableExecutable(File(context.getFilesDir(), "Detector"))
            DirectoryPermissionHelper.setReadableExecutable(File(context.getFilesDir(), "Engine"))
            LogUtil.info(
                "DirectoryPermissionHelper",
                "Base directory permissions set successfully"
            )
        }.onFailure { e -> 
            LogUtil.error("DirectoryPermissionHelper", "Failed to set base directory permissions: ${e.message}")
        }

        Trace.endSection()

        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "preWork cost ${System.currentTimeMillis() - preWorkStartTime}")
        }
        // After the router is told loading is done, APP_INIT is dispatched when the last recorded
        // run differs from the current one, and APP_START otherwise.
        router.onPreWorkFinished()
        if (router.isLastRunNotCurrent()) {
            monitorManager.dispatchEvent(
                UpdateEvent(EventId.APP_INIT, null)
            )
        } else {
            monitorManager.dispatchEvent(
                UpdateEvent(EventId.APP_START, null)
            )
        }
    }

    /**
     * Blocks the calling thread until the dump finishes on the default dispatcher.
     */
    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter, args: Array<String>) {
        // runBlocking keeps the caller waiting while the dump runs on the default dispatcher.
        runBlocking(AIDispatchers.Default) {
            dumpUnitConfig(dumpTag, IndentingPrintWriter(writer), args)
        }
    }

    /**
     * With no arguments it dumps all configs and the change log grouped by id. The first argument
     * selects all, id, source, assets, log or trigger_update_from_assets. Any other first argument
     * prints only the header block and the end banner.
     */
    internal fun dumpUnitConfig(dumpTags: DumpTag, indentingPrintWriter: IndentingPrintWriter, args: Array<String>) {
        indentingPrintWriter.println("Configurations:")
        indentingPrintWriter.increaseIndent()
        runCatching {
            indentingPrintWriter.println("=== Configuration Dump Information ===\n")
            indentingPrintWriter.println("Basic Information:")
            indentingPrintWriter.println("----------------------------")
            val lastForceTime = router.updateStore.getLastForceTime()
            val lastForceTimeStr =
                SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH,
                ).format(Date(lastForceTime))
            val mdpPreviewHeyTap = SystemPropertiesCompat.getBoolean("debug.heytap.cloudconfig.preview")
            val mdpPreviewOplus = SystemPropertiesCompat.getBoolean("debug.oplus.cloudconfig.preview")

            indentingPrintWriter.println("MDP Preview Mode:")
            indentingPrintWriter.println("debug.heytap.cloudconfig.preview: $mdpPreviewHeyTap")
            indentingPrintWriter.println("debug.oplus.cloudconfig.preview: $mdpPreviewOplus")
            indentingPrintWriter.println()
            indentingPrintWriter.println("Last Sync Time with Remote: $lastForceTimeStr")
            indentingPrintWriter.println()
            indentingPrintWriter.println("Config Size: ${router.unitTable.size}")
            indentingPrintWriter.println()
            // Integer division truncates, so a 2047-byte database prints as 1 KB. A missing file
            // prints 0.
            val configDbSize = getDatabaseSize("config_database") / 1024
            val rowCount = configDataBaseManager.countDbRows()
            indentingPrintWriter.println("Config DB Size: ${configDbSize} KB, Row count: ${rowCount}")
            indentingPrintWriter.println()
            indentingPrintWriter.println("Important Noted For Dump Info:")
            indentingPrintWriter.println("The Fields Not Shown Are Set As Null Or Blank.")
            indentingPrintWriter.println("----------------------------")
            indentingPrintWriter.println()
            if (args.isEmpty()) {
                router.dumpAllUnitConfig(dumpTags, indentingPrintWriter)
                router.dumpAllConfigChangeLogGroupById(indentingPrintWriter)
                return
            }

            // Subcommands that need a unit id print a prompt when it is missing and return from
            // the runCatching block, which skips the end banner.
            when (args[0]) {
                "all" -> router.dumpAllUnitConfig(
                    dumpTags, indentingPrintWriter
                )
                "id" -> if (args.size > 1) {
                    router.dumpUnitConfigById(dumpTags, args[1], indentingPrintWriter)
                } else {
                    indentingPrintWriter.println("Please input valid unitId")
                    return@runCatching
                }
                "source" -> if (args.size > 1) {
                    router.dumpSourceById(args[1], indentingPrintWriter)
                } else {
                    indentingPrintWriter.println("Please input valid unitId")
                    return@runCatching
                }
                "assets" -> if (args.size > 1) {
                    // "installed" lists asset paths, a number dumps one asset config, and anything
                    // else is rejected. Without a second argument all asset configs are dumped.
                    when {
                        args[1].isBlank() -> {
                            indentingPrintWriter.println("Please specify a valid unitId")
                            return@runCatching
                        }
                        args[1] == "installed" -> {
                            router.dumpAllAssetPaths(indentingPrintWriter)
                            return@runCatching
                        }
                        else -> {
                            val unitId = args[1].toIntOrNull()
                            if (unitId != null) {
                                router.dumpAssetConfig(dumpTags, unitId, indentingPrintWriter)
                            } else {
                                indentingPrintWriter.println("Please enter a valid unitId number")
                                return@runCatching
                            }
                        }
                    }
                } else {
                    router.dumpAllAssetConfigs(dumpTags, indentingPrintWriter)
                    return@runCatching
                }
                "log" -> {
                    // "-e" groups the change log by event, and any other value is passed on as the
                    // key for one log. Without a second argument the log is grouped by id.
                    if(args.size > 1) {
                        if(args[1] == "-e") {
                            router.dumpAllConfigChangeLogGroupByEvent(indentingPrintWriter)
                            return@runCatching
                        } else {
                            router.dumpConfigChangeLog(args[1], indentingPrintWriter)
                        }
                    } else {
                        router.dumpAllConfigChangeLogGroupById(indentingPrintWriter)
                        return@runCatching
                    }
                }
                "trigger_update_from_assets" -> {
                    // The asset-triggered update runs only when LogUtil reports developer mode.
                    // Otherwise the abort message is printed.
                    if (!LogUtil.devMode) {
                        indentingPrintWriter.println("Abort, not in developer mode.")
                        return@runCatching
                    }
                    router.triggerUpdateFromAssets(indentingPrintWriter)
                }
            }
            // Printed only on paths that do not return early, such as "all", "id" with a value, or
            // a numeric asset id.
            indentingPrintWriter.println("\n=== End of Dump Information ===")
        }.onFailure { ex ->
            indentingPrintWriter.println("\nDump Failed: exception:$ex")
        }
        indentingPrintWriter.decreaseIndent()
    }

    /**
     * dump send event
     */
    internal fun dumpSendEvent(args: Array<String>) {
        // The first argument must parse as an Int. Otherwise the method logs and returns without
        // dispatching.
        val eventIndex: Int = args.getOrNull(0)?.toIntOrNull() ?: run {
            LogUtil.error(TAG, "dumpSendEvent Invalid index: ${args.getOrNull(0)}")
            return
        }
        // An index outside EventId.entries, negative included, makes the lookup throw. The fold
        // turns any exception into null, so no event is dispatched.
        val event = runCatching {
            EventId.entries[eventIndex]
        }.fold(onSuccess = { result -> result }, onFailure = { exception ->
            when (exception) {
                is ArrayIndexOutOfBoundsException -> LogUtil.error("EventId", "Index out of bounds: $eventIndex")
                else -> LogUtil.debug("EventId", "An unexpected error occurred: ${exception.message}")
            }
            null
        }) ?: run {
            LogUtil.error(TAG, "dumpSendEvent Invalid event")
            return
        }
        sysMonitorManager.dispatchEvent(
            UpdateEvent(
                event, null
            )
        )
    }

    private fun getDatabaseSize(dbName: String): Long {
        // Reports 0 when the database file does not exist.
        val dbFile = context.getDatabasePath(dbName)
        return if (dbFile.exists()) {
            dbFile.length()
        } else {
            0
        }
    }

    private fun scheduleCleanseLegacyIfNeed(unitId: Int) {
        // Acts only when the router reports a legacy version for the unit, and then calls
        // cancelJob(2000) on the scheduler.
        if (router.hasLegacy(unitId)) {
            LogUtil.info(TAG, "scheduleCleanseLegacyIfNeed, $unitId has a legacy model, trigger schedule cache cleanse")
            monitorManager.cancelJob(2000)
        }
    }

    private fun scheduleStartUpCleanse() {
        // Only the main process cancels jobs 2000, 2001, 2003, 2004 and 2005. Other processes skip
        // this step.
        if (ProcessUtil.isMainProcess()) {
            // RensaLia's root process startup
            LogUtil.debug(TAG, "scheduleStartUpCleanse")
            monitorManager.cancelJob(2000)
            monitorManager.cancelJob(2001)
            monitorManager.cancelJob(2003)
            monitorManager.cancelJob(2004)
            monitorManager.cancelJob(2005)
        }
    }

    private fun doCompat1() {
        LogUtil.info(TAG, "doCompat1")
        val start = System.currentTimeMillis()
        // Each deletion runs before it is combined with the result so far, so all three
        // directories are attempted even after one fails. The combined result is only logged.
        var result = true
        val filePath = context.filesDir.absolutePath
        result = result.let {
            val clearResult = FileUtil2.deleteRecursivelyByPath("$filePath${File.separator}Detector")
            it && clearResult
        }.let {
            val clearResult = FileUtil2.deleteRecursivelyByPath("$filePath${File.separator}Engine")
            it && clearResult
        }.let {
            val clearResult = FileUtil2.deleteRecursivelyByPath("$filePath${File.separator}Eva")
            it && clearResult
        }
        LogUtil.debug(TAG, "doCompat clear result $result cost ${System.currentTimeMillis() - start}")
    }

    private fun deleteDataPreinstallUnit(id: Int, oldConfig: InstallConfiguration? = null) {
        // The path from the old configuration is preferred. Without one, the last local
        // configuration for the id is used.
        val sourcePath = oldConfig?.sourcePath ?: localUnitStore.getLocalLastConfiguration(id)?.sourcePath
        if (sourcePath.isNullOrEmpty()) {
            LogUtil.error(TAG, "deleteDataPreinstallUnit, sourcePath info not found, id = $id")
            return
        }

        // The path is read as a symbolic link, and its target is what gets deleted. An empty or
        // unreadable target stops the method.
        val symbolLink = FileUtil2.readSymbolicLink(File(sourcePath))
        if (symbolLink.isNullOrEmpty()) {
            LogUtil.error(TAG, "deleteDataPreinstallUnit, readSymbolicLink failed, id = $id")
            return
        }
        // Only targets under this fixed data prefix are deleted. Any other target is logged and
        // left in place.
        if (symbolLink.startsWith("/data/oplus/os/ai")) {
            if (!FileUtil2.deleteRecursivelyByPath(symbolLink)) {
                LogUtil.error(TAG, "deleteDataPreinstallUnit, delete file failed, id = $id")
            } else {
                LogUtil.infoSanitized(
                    TAG,
                    "deleteDataPreinstallUnit, delete success, id = $id, path = $symbolLink"
                )
            }
        } else {
            LogUtil.info(TAG, "deleteDataPreinstallUnit, id = $id, not start with PATH_DATA_PREINSTALL")
        }
    }

    override fun tryBroadcastUnitVersionUpdate(unitId: Int, unitVersion: Int) {
        UnitStateBroadcaster.tryBroadcast(context, unitId, unitVersion)
    }

    /**
     * Returns null when the detect has no units, or when a requested unitId is not in the ranked
     * list, which omits non-forced units if any unit is forced. The error code is kErrorNone
     * whenever the support flag is true.
     */
    override fun getSupportOrAvailable(detectName: String, filter: QueryFilter, forceAvailable: Boolean, unitId: Int?): Triple<UnitRunningConfig, Boolean, ErrorCode>? {
        LogUtil.info(TAG, "getPriorityAvailableOrSupport $detectName, unitId = $unitId.")
        val detectWrapperInfo = queryDetectWrapperInfo(detectName, filter)
        val unitInfoList = detectWrapperInfo.infoList
        if (unitInfoList.isEmpty()) {
            return null
        }
        if (unitId != null) {
            val unit = unitInfoList.firstOrNull { it.unitInfo.unitId == unitId } ?: return null
            // For an explicit unit id, support requires the unit to be available and not
            // self-unsupported. Otherwise its state is mapped to an error code.
            val support = !unit.simpleInfo.isUnsupportedBySelf && unit.simpleInfo.isAvailable
            val errorCode = if (support) {
                ErrorCode.kErrorNone
            } else {
                UnitState.toErrorCode(unit.simpleInfo.state)
            }
            return Triple(unit.unitInfo.toRunningConfig(), support, errorCode)
        }
        val availableIndex = detectWrapperInfo.firstAvailableIndex
        val supportIndex = detectWrapperInfo.firstSupportIndex
        // The first available unit wins with support true. Failing that, the first supported unit
        // is used, and forceAvailable decides whether it is reported as failed with its state's
        // error code.
        if (availableIndex in 0 until unitInfoList.size) {
            return Triple(unitInfoList[availableIndex].unitInfo.toRunningConfig(), true, ErrorCode.kErrorNone)
        } else if (supportIndex in 0 until unitInfoList.size) {
            val supportUnit = unitInfoList[supportIndex]
            return if (forceAvailable) {
                Triple(supportUnit.unitInfo.toRunningConfig(), false, UnitState.toErrorCode(supportUnit.simpleInfo.state))
            } else {
                // Support follows the unit's self-unsupported flag. For the entry chosen as first
                // supported without being available, that flag is false.
                val support = !supportUnit.simpleInfo.isUnsupportedBySelf
                Triple(supportUnit.unitInfo.toRunningConfig(), support, ErrorCode.kErrorNone)
            }
        }
        // With neither index valid, the top-ranked unit is returned with support false and the
        // error code mapped from its state.
        val fallbackUnit = unitInfoList[0]
        return Triple(fallbackUnit.unitInfo.toRunningConfig(), false, UnitState.toErrorCode(fallbackUnit.simpleInfo.state))
    }

    /**
     * 根据场景获取偏好设置，默认走智能偏好
     */
    override fun getUserPreferences(detectName: String): Int {
        // The raw value from UnitTool goes through fixPreferences, so a scene whose local service
        // is not valid always reads as -1.
        return fixPreferences(detectName, UnitTool.queryUserPreference(detectName))
    }

    override fun setUserPreferences(detectName: String, type: Int): Boolean {
        // Returns false without writing anything when the detect has no scene mapping. Otherwise
        // it returns SwitchCompat's result.
        val sceneName = SwitchCompat.sceneGroupMap[detectName]
        return if (sceneName != null) {
            val result = SwitchCompat.setOfflinePkgUseType(type, sceneName)
            if (LogUtil.logLevel <= Log.DEBUG) Log.d("RensaLia-UnitTool", "setOfflinePkgUseType [$detectName, $result]")
            result
        } else {
            false
        }
    }

    companion object {
        private const val TAG = "UnitConfigManager"

        private const val DEBUG_PROPERTIES_UNIT_STATE = "debug.rensalia.unit_state"
        private const val DEBUG_PROPERTIES_UNIT_STATE_ENV = "debug.rensalia.unit_state.env"
        /**
         * Compared with the router's last run app version in preWork to decide whether doCompat1
         * runs.
         */
        private const val FRAMEWORK_UPGRADE_VERSION = 1303000

        const val NAME_REALTIME_ASR = "realtime_asr"

        const val SCENE_VISION_GROUP = "ai_lvm_all"
        const val SCENE_MULTIMODAL_GROUP = "ai_mllm_all"

        const val DETECT_AI_CAPTION = "ai_caption"
        const val DETECT_AI_CAPTION_CARD = "ai_caption_card"

        /**
         * Maps the listed unit or detect names to their scene group. It is a mutable HashMap
         * filled once when the companion is initialized.
         */
        val UNIT_NAME_SCENES_MAP = HashMap<String, String>().apply {
            put("aigc_sdinpainting", SCENE_VISION_GROUP)
            put("aigc_call_summary", SCENE_MULTIMODAL_GROUP)
            put(DETECT_AI_CAPTION, SCENE_MULTIMODAL_GROUP)
            put(DETECT_AI_CAPTION_CARD, SCENE_MULTIMODAL_GROUP)
        }
    }
}
