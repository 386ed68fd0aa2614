/*
 * Keeps the on-device store of unit configurations and their publish records, backed by a database
 * plus older key-value tables. At construction a coroutine in the CONFIG_LOAD scope collects the
 * database flow and, for each non-null changed map, swaps it into allUnitMapRef and releases a
 * latch. getUnitTable reads that reference: on its first successful call it moves route records
 * into the unit table, moves unit-table records into the database, and waits up to 20 seconds for
 * the latch. Publish records are JSON strings keyed by the unit id as text and are written only
 * when isNeedToUpdatePublish accepts them. File versions and validity come from the injected
 * InstallManager.
 */
package com.oplus.rensalia.configuration.data.local

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.thread.ConfigLoadThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.rensalia.configuration.data.base.LocalAIFile
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.configuration.database.ConfigDataBaseManager
import com.oplus.rensalia.configuration.database.ConfigEntity
import com.oplus.rensalia.configuration.database.UnitConfigEntityConverter
import com.oplus.rensalia.configuration.router.Route
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.third.dcs.data.LlmDisabledEvent
import com.oplus.aiunit.third.mdp.data.UnitPublish
import com.oplus.okvrw.OKVRW
import tracking.TrackDataSink
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.java.KoinJavaComponent
import rensalia.orange.api.InstallManager
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Extends KoinComponent so that orange can be resolved lazily through inject(), while the database
 * manager and converter come in through the constructor.
 */
class LocalUnitStore(
    private val context: Context,
    private val configDataBaseManager: ConfigDataBaseManager,
    private val converter: UnitConfigEntityConverter,
): KoinComponent {
    companion object {
        private const val LOCAL_UNIT_CONFIG_TABLE_ID = "LocalUnitConfigTable"
        private const val LOCAL_UNIT_PUBLISH_TABLE_ID = "LocalUnitPublishTable"
        private const val PROTOCOL_SUBSCRIBE_TABLE = "SubscribeTable"
        private const val ROUTE_TABLE_ID = "RouteRecord"
        private const val TAG = "LocalUnitStore"

        /**
         * Bounds the latch wait in getUnitTable; when it runs out, the current reference is
         * returned and configLoaded is still set.
         */
        private const val MAX_GET_UNIT_TABLE_AWAIT_TIME_SECOND = 20L

        // 根据文件内数据的version，校验文件最小可用version
        private val FILE_MIN_VERSION = mapOf(
            235929646 to 3000L,
            235929648 to 3000L,
            235929635 to 3000L,
            235929647 to 3000L,
            235929626 to 3000L,
            235929638 to 3000L,
            235929642 to 3000L,
            235929629 to 3000L,
            235929630 to 3000L,
            235929628 to 3000L,
            235929632 to 3000L,
            235929631 to 3000L,
            235929637 to 3000L,
            235929627 to 3000L,
            235929634 to 3000L,
            235929636 to 3000L,
            235929643 to 3000L,

            235929649 to 2020L,
            235929651 to 2020L,
            235929652 to 2020L,
            235929654 to 2020L,
            235929665 to 2020L,
            235929666 to 2020L,
            235929669 to 2020L,
            235929670 to 2020L,
            235929681 to 2020L,

            238026753 to 3000L,
            238026763 to 3000L,
            238026764 to 3000L,
            238026765 to 3000L,
            238026768 to 3000L,
        )
    }

    /**
     * Maps each unit name to Route JSON. It is read only while needMigrateFromRouteToSp holds, and
     * getUnitTable clears it after copying its entries into the unit table.
     */
    private val routeRW by lazy { OKVRW.getRW(ROUTE_TABLE_ID) }

    /**
     * Maps each unit name to UnitConfig JSON. Any entry here means the move to the database is
     * still pending, and the table is cleared only after performSpToDbMigration reports success.
     */
    private val deprecatedSpUnitTable by lazy { OKVRW.getRW(LOCAL_UNIT_CONFIG_TABLE_ID) }

    /**
     * The getter is renamed because its default JVM name would clash with the public
     * getPublishTable() method.
     */
    @get:JvmName("readPublishTable")
    private val publishTable by lazy { OKVRW.getRW(LOCAL_UNIT_PUBLISH_TABLE_ID) }

    private val subscribeTable by lazy { OKVRW.getRW(PROTOCOL_SUBSCRIBE_TABLE) }

    private val historyCache = CopyOnWriteArrayList<UnitConfig>()

    private val publishMap = ConcurrentHashMap<Int, UnitPublish>()

    private val publishLoaded = AtomicBoolean(false)

    private val configLoaded = AtomicBoolean(false)

    private val protocolFlag = AtomicBoolean(false)

    private val gson = ConfigParser.gson

    /**
     * Lazy, so the first access in init builds the shared flow. Its null initial value means the
     * database has not emitted yet, and the collector drops it.
     */
    private val _allUnitMapFlow: StateFlow<Map<String, UnitConfig>?> by lazy {
        observeFromDB()
    }

    /**
     * Holds the current name-to-config snapshot. It starts empty and is replaced as a whole,
     * either by the flow collector or by the migration path in getUnitTable.
     */
    @get:VisibleForTesting
    internal val allUnitMapRef = AtomicReference<Map<String, UnitConfig>>(emptyMap())

    /**
     * Resolved through Koin on first use; every version, size and validity query goes through it.
     */
    private val orange: InstallManager by inject()

    // if cold start occurs, concurrent-safe
    // 冷启动保证并发安全，如果DB已经init，就无所谓
    @get:VisibleForTesting
    internal val unitMapRefInitCountDown = CountDownLatch(1)

    init {
        // Reading _allUnitMapFlow here triggers observeFromDB, so database observation starts as
        // soon as the store is built.
        ConfigLoadThreadScope.CONFIG_LOAD.launch {
            _allUnitMapFlow
                .filterNotNull()
                .distinctUntilChanged()
                .collect { newMap ->
                    // An empty DB result while SP data still awaits migration would hide the
                    // migrated table, so it is not published.
                    if (newMap.isEmpty() && needMigrateFromSpToDb()) return@collect
                    // concurrent-safe
                    allUnitMapRef.set(newMap)
                    LogUtil.debug(TAG, "init, collect allUnitMap flow, size: ${newMap.size}")
                    // Releases any getUnitTable call blocked in await; this runs after the set so
                    // the waiter sees the new map.
                    unitMapRefInitCountDown.countDown()
                }
        }
    }

    /**
     * A missing key yields an empty string, which goes straight to the parser; a null parse result
     * is logged and returned.
     */
    private fun getUnitConfigFromLocal(unitName: String): UnitConfig? {
        val localValue = deprecatedSpUnitTable.getString(unitName, "")
        val unitConfig = ConfigParser.createFromJsonStr(localValue)
        unitConfig ?: LogUtil.error(TAG, "getUnitConfigFromLocal with $unitName failed")
        return unitConfig
    }

    /**
     * Returns null when the entry is missing or empty, or when the JSON does not parse. Otherwise
     * the converted config's unitVersion is replaced by the version InstallManager reports for its
     * unitId.
     */
    private fun getUnitConfigFromLocalRoute(unitName: String): UnitConfig? {
        val localValue = routeRW.getString(unitName, "")?.takeIf { it.isNotEmpty() } ?: run {
            LogUtil.error(TAG, "getUnitConfigFromLocalRoute with $unitName is empty!")
            return null
        }
        val route = parseRoute(localValue) ?: run {
            LogUtil.error(TAG, "getUnitConfigFromLocalRoute with $unitName route is null!")
            return null
        }
        return route.toUnitConfig()?.apply {
            unitVersion = getLocalUnitVersion(unitId)
        }
    }

    /**
     * Same read as getPublish, but the caller passes the key string and a prebuilt type so
     * getPublishTable builds its TypeToken once.
     */
    private fun getUnitPublishFromLocal(unitIdStr: String, type: Type): UnitPublish? {
        val localStr = publishTable.getString(unitIdStr, "")
        return if (localStr.isNullOrEmpty()) {
            null
        } else {
            ParseUtil.parseJsonFromString(localStr, type) as UnitPublish?
        }
    }

    /**
     * Force or a missing local record always accepts. A higher publishVersion accepts, and an
     * equal or higher one accepts when querySuccess, isConfigExist or retryTimes differ. Example:
     * stored version 5 with querySuccess true, incoming version 5 with false, accepted; incoming
     * version 4 is rejected whatever differs.
     */
    private fun isNeedToUpdatePublish(
        publish: UnitPublish,
        overwriteForce: Boolean
    ): Boolean {
        if (overwriteForce) return true
        val localPublish = getPublish(publish.unitId) ?: return true

        return publish.publishVersion > localPublish.publishVersion
                || (publish.publishVersion >= localPublish.publishVersion && publish.querySuccess != localPublish.querySuccess)
                || (publish.publishVersion >= localPublish.publishVersion && publish.isConfigExist != localPublish.isConfigExist)
                || (publish.publishVersion >= localPublish.publishVersion && publish.retryTimes != localPublish.retryTimes)
    }

    /**
     * True only when the last-run record has protocol below 140 and a non-zero version, and the
     * route table still holds keys.
     */
    private fun needMigrateFromRouteToSp(): Boolean {
        val lastRunAppRecord = CommonUnitStore.getLastRunAppRecord()
        return lastRunAppRecord.protocol < 140 && lastRunAppRecord.version != 0 && (routeRW.keys()?.size ?: 0) > 0
    }

    /**
     * Any remaining entry in the deprecated table means the move to the database has not
     * completed.
     */
    private fun needMigrateFromSpToDb(): Boolean {
        val count = deprecatedSpUnitTable.count()

        LogUtil.info(TAG, "needMigrateFromSpToDb, old size: $count")

        return count > 0
    }

    /**
     * Each emitted entity list is rebuilt into a map through transformEavToDomain. The logged time
     * covers only setting up the flow, since loading happens in the CONFIG_LOAD scope.
     */
    private fun observeFromDB(): StateFlow<Map<String, UnitConfig>?> {
        val startTime = System.currentTimeMillis()
        LogUtil.debug(TAG, "observeFromDB, start")
        val allUnitEntitiesFlow: Flow<List<ConfigEntity>> = configDataBaseManager.observeAllEntities()
        val configMapFlow: StateFlow<Map<String, UnitConfig>?> = allUnitEntitiesFlow
            .map { transformEavToDomain(it) }
            // stateIn will collect eagerly in the given scope, and reuse the flow for all who collect it
            .stateIn(
                scope = ConfigLoadThreadScope.CONFIG_LOAD,
                started = SharingStarted.Eagerly,
                initialValue = null
            )
        val endTime = System.currentTimeMillis()
        LogUtil.debug(TAG, "observeFromDB, end: ${endTime - startTime}ms")
        return configMapFlow
    }

    /**
     * Gson exceptions are caught and logged, so malformed JSON gives null instead of throwing to
     * the migration loop.
     */
    private fun parseRoute(jsonStr: String?): Route? {
        return runCatching {
            gson.fromJson<Route>(jsonStr, object : TypeToken<Route>() {}.type)
        }.onFailure {
            LogUtil.error(TAG, "parseRoute err. $it")
        }.getOrNull()
    }

    private fun <T> CopyOnWriteArrayList<T>.removeAllSafe(predicate: (T) -> Boolean): Boolean {
        var removed = false
        for (item in this) {
            if (predicate(item)) {
                this.remove(item)
                removed = true
            }
        }
        return removed
    }

    /**
     * The old entry is read only for the log line. When the database write fails, the method
     * returns before the publish table is touched. The in-memory map is not changed here; it
     * changes only when the observed database flow emits.
     */
    private fun setUnitConfig(
        unitConfig: UnitConfig,
        overwriteSame: Boolean = false,
        overwriteForce: Boolean = false
    ) {
        val oldConfig = getUnitTable()[unitConfig.unitName]
        val entities: List<ConfigEntity> = converter.unitConfigToEntities(unitConfig)
        val writeSuccess = configDataBaseManager.updateConfigDatabase(unitConfig.unitName, entities)
        if (!writeSuccess) {
            LogUtil.error(TAG, "setUnitConfig, database update failed for ${unitConfig.unitName}")
            return
        }
        updatePublish(unitConfig.getUnitPublish(), overwriteForce)
        LogUtil.verbose(TAG, "setUnitConfig, overwriteSame: $overwriteSame, overwriteForce: $overwriteForce, new: $unitConfig, old: $oldConfig")
    }

    /**
     * Used only by the route-to-unit-table migration; an empty serialization is logged and not
     * written.
     */
    private fun setUnitConfigToSp(
        unitConfig: UnitConfig,
        overwriteSame: Boolean = false,
        overwriteForce: Boolean = false
    ) {
        val configStr = ParseUtil.toJsonString(
            if (unitConfig.isDetector()) {
                if (unitConfig.isOcr()) {
                    (unitConfig as? OcrDetectorConfig) ?: unitConfig
                } else {
                    (unitConfig as? DetectorConfig) ?: unitConfig
                }
            } else {
                if (unitConfig.isOap()) {
                    (unitConfig as? OapConfig) ?: unitConfig
                } else {
                    unitConfig
                }
            })
        if (configStr.isNotEmpty()) {
            deprecatedSpUnitTable.putString(unitConfig.unitName, configStr)
        } else {
            LogUtil.error(TAG, "setUnitConfigToSp empty $unitConfig")
        }
    }

    // ================================================================================
    // [EAV-TO-DOMAIN] 将数据库实体列表转换为领域模型Map
    // ================================================================================
    @VisibleForTesting
    internal fun transformEavToDomain(
        entities: List<ConfigEntity>
    ): Map<String, UnitConfig> {
        LogUtil.verbose(TAG, "transformEavToDomain, size: ${entities.size}")

        // 1. 按name分组实体（同一个UnitConfig的所有属性）
        val rowsByName = entities.groupBy { it.name }

        // 2. 将每组属性转换为UnitConfig
        return rowsByName.mapNotNull { (name, attributes) ->
            val unitConfig = converter.entitiesToUnitConfig(attributes)
            if (unitConfig == null) {
                LogUtil.warn(TAG, "transformEavToDomain: converter returned null for name=$name, attributes=$attributes")
            }

            unitConfig?.let { name to it }
        }.toMap()
    }

    /**
     * An empty list returns at once. For each unit, the deprecated entry is removed only when that
     * table is non-empty, then the publish record by id and the database rows by name are removed.
     */
    fun clearConfigs(units: List<UnitConfig>) {
        units.ifEmpty {
            LogUtil.warn(TAG, "clearConfigs: input units empty")
            return
        }
        units.forEach { unitConfig ->
            val unitId = unitConfig.unitId
            val unitName = unitConfig.unitName
            if (deprecatedSpUnitTable.count() > 0) {
                deprecatedSpUnitTable.remove(unitName)
            }
            publishTable.remove(unitId.toString())
            configDataBaseManager.deleteByName(unitName)
        }
    }

    /**
     * After this, isNeedToUpdatePublish finds no local record, so the next publish for every unit
     * is written.
     */
    @Synchronized
    fun clearPublishTable() {
        publishTable.clear()
        LogUtil.info(TAG, "clearPublishTable: cleared all publish records for full re-fetch")
    }

    /**
     * Combines the installed version and file size reported by InstallManager for this unit id.
     */
    fun getLocalAIFile(unitId: Int): LocalAIFile {
        val localUnitFileSize = orange.getConfigurationFileSize(unitId.toString())
        val localUnitVersion = getLocalUnitVersion(unitId)
        return LocalAIFile(
            unitId = unitId,
            unitVersion = localUnitVersion,
            fileSize = localUnitFileSize
        )
    }

    fun getLocalLastConfiguration(unitId: Int): InstallConfiguration? =
        orange.getLastConfiguration(unitId.toString())

    fun getLocalUnitVersion(unitId: Int): Long =
        orange.getConfigurationVersion(unitId.toString(), false).toLong()

    /**
     * A missing or empty entry gives null; otherwise the JSON is parsed into a UnitPublish.
     */
    fun getPublish(unitId: Int): UnitPublish? {
        val localStr = publishTable.getString(unitId.toString(), "")
        return if (localStr.isNullOrEmpty()) {
            null
        } else {
            val unitPublishType = object : TypeToken<UnitPublish>() {}.type
            ParseUtil.parseJsonFromString(localStr, unitPublishType) as UnitPublish?
        }
    }

    /**
     * 通过 unitName 获取 UnitConfig 对象
     *
     * @param unitName 模型名
     * @return UnitConfig 实体对象
     */
    fun getUnitConfig(unitName: String): UnitConfig? {
        return if (!configLoaded.get()) {
            if (needMigrateFromRouteToSp()) {
                getUnitConfigFromLocalRoute(unitName)
            } else {
                return getUnitTable()[unitName]
            }
        } else {
            getUnitTable()[unitName]
        }
    }

    /**
     * 获取模型名到 UnitConfig 的映射表
     *
     * @return 模型名到 UnitConfig 的映射表
     */
    fun getUnitTable(): Map<String, UnitConfig> {
        return if (configLoaded.get()) {
            allUnitMapRef.get()
        } else {
            synchronized(allUnitMapRef) {
                // double-check
                if (configLoaded.get()) {
                    allUnitMapRef.get()
                } else {
                    kotlin.runCatching {
                        val startTime = System.currentTimeMillis()
                        LogUtil.debug(TAG, "getUnitTable cold start allUnitMap.size =" + allUnitMapRef.get().size)
                        // Route records are moved first so that the move to the database below
                        // also picks them up.
                        if (needMigrateFromRouteToSp()) {
                            LogUtil.info(TAG, "getUnitTable compat")
                            routeRW.keys()?.forEach { unitName ->
                                getUnitConfigFromLocalRoute(unitName)?.let {
                                    setUnitConfigToSp(it)
                                }
                            }
                            routeRW.clear()
                        }
                        // The map built from the unit table is published and the latch released at
                        // once, so callers need not wait for the database write. The collector
                        // skips empty database maps while this table still has entries, so the
                        // published map is not replaced by an empty one.
                        if (needMigrateFromSpToDb()) {
                            LogUtil.info(TAG, "getUnitTable enter sp -> db migration")
                            val tmpUnitMap = mutableMapOf<String, UnitConfig>()
                            deprecatedSpUnitTable.keys()?.forEach { unitName ->
                                getUnitConfigFromLocal(unitName)?.let { unitConfig ->
                                    tmpUnitMap[unitName] = unitConfig
                                }
                            }
                            // Atomic replace
                            allUnitMapRef.set(tmpUnitMap)
                            unitMapRefInitCountDown.countDown()
                            ConfigLoadThreadScope.CONFIG_LOAD.launch {
                                val success = configDataBaseManager.performSpToDbMigration(
                                    tmpUnitMap.values.toList()
                                )
                                // The table is kept on failure, so the next cold start tries the
                                // move again.
                                if (success) deprecatedSpUnitTable.clear()
                                LogUtil.info(TAG, "migration finished, succeed: $success")
                            }
                        }
                        // A timeout makes await return false rather than throw, so the code below
                        // still marks the table loaded.
                        unitMapRefInitCountDown.await(
                            MAX_GET_UNIT_TABLE_AWAIT_TIME_SECOND, TimeUnit.SECONDS
                        )
                        val endTime = System.currentTimeMillis()
                        // Set only on this path; an exception skips it, returns an empty map, and
                        // leaves the next call to retry.
                        configLoaded.set(true)
                        allUnitMapRef.get().also {
                            LogUtil.info(TAG, "getUnitTable end newTable.size: ${it?.size} cost ${endTime - startTime}")
                        }
                    }.onFailure {
                        LogUtil.error(TAG, "getUnitTable error timeout")
                    }.getOrDefault(emptyMap())
                }
            }
        }
    }

    /**
     * Unlisted units get a floor of 0. For example, unit 235929649 with installed version 2019
     * gives (false, 2019) even when InstallManager reports the file valid, because its floor is
     * 2020.
     */
    fun isLocalFileValid(unitId: Int): Pair<Boolean, Long> {
        val ocrValid = orange.isLocalFileValid(unitId.toString())
        val localUnitVersion = getLocalUnitVersion(unitId)
        val minVersion = FILE_MIN_VERSION[unitId] ?: 0L
        return (ocrValid && localUnitVersion >= minVersion) to localUnitVersion
    }

    /**
     * Leaves the check entirely to InstallManager for the given version.
     */
    fun isLocalFileValid(unitId: Int, unitVersion: Long): Boolean {
        return orange.getConfigValid(unitId.toString(), unitVersion)
    }

    /**
     * 浅合并更新 unit version, 不更新 name/id/type mapping
     */
    fun mergeConfigShallow(
        config: UnitConfig,
        overwriteSame: Boolean = false,
        overwriteForce: Boolean = false
    ) {
        if (config.unitName.isEmpty()) {
            LogUtil.error(TAG, "updateUnitConfigShallow ${config.unitId} name is empty!")
        } else {
            val oldConfig = getUnitTable()[config.unitName]
            if (oldConfig != null) {
                oldConfig.isCrossUpgrade(config)
                if (overwriteForce) {
                    UnitConfig.copyAToB(config, oldConfig, false)
                } else if (config.publishVersion > oldConfig.publishVersion) {
                    UnitConfig.copyAToB(config, oldConfig, false)
                } else if (config.publishVersion == oldConfig.publishVersion && (overwriteSame || (config.unitVersion > oldConfig.unitVersion))) {
                    UnitConfig.copyAToB(config, oldConfig, false)
                } else if (config.publishVersion <= 0 && config.globalPublishVersion > oldConfig.globalPublishVersion) {
                    UnitConfig.copyAToB(config, oldConfig, false)
                } else if (config.publishVersion <= 0 && config.globalPublishVersion > 0 && config.globalPublishVersion == oldConfig.globalPublishVersion && overwriteSame) {
                    UnitConfig.copyAToB(config, oldConfig, false)
                }
                setUnitConfig(oldConfig, overwriteSame, overwriteForce)
            } else {
                setUnitConfig(config, overwriteSame, overwriteForce)
            }

            // For local LLM units: a supported config turns the switch on when SwitchCompat
            // reports 2 for it. Otherwise every table entry with the same detectName is checked;
            // when none is supported, the switch is turned off and an event is tracked if the read
            // returned 1.
            if (config.isLocalLLM()) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "mergeConfigShallow config:$config")
                }
                if (config.isSupport()) {
                    if (SwitchCompat.getLocalLLMSwitch(config.detectName, 2, true) == 2) {
                        SwitchCompat.setLocalLLMSwitch(config.detectName, true, true)
                    }
                } else {
                    val table = getUnitTable()
                    val currentDetectConfigs = table.filterValues { it.detectName == config.detectName }
                    val isSupportAvaliable = currentDetectConfigs.values.any { it.isSupport() }
                    if (!isSupportAvaliable) {
                        LogUtil.info(TAG, "mergeUnitConfigs llm disabled -> ${config.detectName}")
                        if (SwitchCompat.getLocalLLMSwitch(config.detectName, 6, false) == 1) {
                            KoinJavaComponent.getKoin().getOrNull<TrackDataSink>()?.onTrack(LlmDisabledEvent(config.detectName))
                        }
                        SwitchCompat.setLocalLLMSwitch(config.detectName, false, true)
                    } else if (SwitchCompat.getLocalLLMSwitch(config.detectName, 2, true) == 2) {
                        SwitchCompat.setLocalLLMSwitch(config.detectName, true, true)
                    }
                }
            }
        }
    }

    /**
     * Removes only this unit's publish record; config rows stay.
     */
    fun removePublish(unitId: Int) {
        // 精确删除具体配置
        publishTable.remove(unitId.toString()) // 精确匹配
        LogUtil.debug(TAG, "removePublish: removed unitId=$unitId")
    }

    /**
     * 更新 SP 发布表
     */
    fun updatePublish(publish: UnitPublish, overwriteForce: Boolean) {
        if (isNeedToUpdatePublish(publish, overwriteForce)) {
            publishTable.putString(
                publish.unitId.toString(),
                ParseUtil.toJsonString(publish)
            )
        }
    }

    /**
     * Builds a new map on each call. Keys that are not integers and entries that are empty or do
     * not parse are skipped.
     */
    @Synchronized
    fun getPublishTable(): Map<Int, UnitPublish> {
        val resultMap = mutableMapOf<Int, UnitPublish>()
        val unitPublishType = object : TypeToken<UnitPublish>() {}.type

        publishTable.keys()?.forEach { key ->
            key.toIntOrNull()?.let { unitId ->
                getUnitPublishFromLocal(key, unitPublishType)?.let { publish ->
                    resultMap[unitId] = publish
                }
            }
        }
        return resultMap
    }
}
