/*
 * Persists remote unit configurations, downloaded-file records and update-scheduling timestamps in
 * three key-value tables, and parses remote config JSON from files or strings. Unit configs are
 * stored as JSON keyed by unit name in one table. AIFile records are stored as JSON keyed by the
 * unit id string in another, and a ConcurrentHashMap caches the parsed records so each unit is
 * read from its table once. setFile is the write path that keeps the table and the cache in step
 * and refuses version downgrades. clearCloudConfigs removes the config and file entries of units
 * whose source region differs from the cached region.
 */
package com.oplus.rensalia.configuration.data.remote

import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.configuration.data.local.DetectorConfig
import com.oplus.rensalia.configuration.data.local.OapConfig
import com.oplus.rensalia.configuration.data.local.OcrDetectorConfig
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class UpdateUnitStore {
    companion object {
        private const val REMOTE_UNIT_CONFIG_TABLE_ID = "RemoteUnitConfigTable"
        private const val AI_FILE_TABLE_ID = "AIFileTable"
        private const val KEY_CONFIG_UPDATE_INTERVAL = "config_update_interval"
        private const val KEY_LAST_FORCE_UPDATE_TIME = "last_force_update_time"
        private const val KEY_CONFIG_UPDATE_NUM = "config_update_num"
        private const val KEY_REGION_CHANGE_TIME = "region_change_time"
        private const val KEY_UNITS_DOWNLOAD_SUCCESS_TIME = "units_download_success_time"
        private const val TAG = "UpdateUnitStore"
        private const val MINUTES_OF_HOUR = 60
        private const val DELAY_UPDATE_HOUR = 1 // used after an OTA version change or on first run
        private const val DELAY_NORMAL_HOUR = 2
    }

    /**
     * Each table is opened through OKVRW.getRW only on first use, so building the store touches no
     * storage.
     */
    private val remoteTable: KeyValueStore by lazy {
        OKVRW.getRW(REMOTE_UNIT_CONFIG_TABLE_ID)
    }

    private val fileTable: KeyValueStore by lazy {
        OKVRW.getRW(AI_FILE_TABLE_ID)
    }

    private val commonRW: KeyValueStore by lazy {
        OKVRW.getRW("common")
    }

    /**
     * Cache of parsed AIFile records by unit id: getFile and setFile fill it, and only
     * clearCloudConfigs removes entries.
     */
    private val fileMap = ConcurrentHashMap<Int, AIFile>()

    /**
     * check if current request is valid according to update interval:
     * one hour after an OTA version change or on first run, two hours otherwise
     */
    fun checkAutoUpdateInterval(firstRunning: Boolean): Boolean {
        val lastUpdateTime = CommonUnitStore.getConfigUpdateSuccessTime()
        // Zero means no recorded successful update, so the request is allowed at once.
        if (lastUpdateTime == 0L) return true
        val deltaTime = System.currentTimeMillis() - lastUpdateTime
        val delayHour = if (CommonUnitStore.isOtaVersionChange() || firstRunning) DELAY_UPDATE_HOUR else DELAY_NORMAL_HOUR
        // Example: delayHour 2 and 90 minutes elapsed gives 5400000 < 7200000, so the check fails
        // and the log reports 120 - 90 = 30 minutes left.
        if (deltaTime >= delayHour * 3600000L) return true
        // Elapsed minutes are floored by integer division, so the reported wait can be up to a
        // minute more than the true wait.
        val restTime = delayHour * MINUTES_OF_HOUR - deltaTime / 60000L
        LogUtil.info(TAG, "check update interval fail, you need wait $restTime minutes")
        return false
    }

    fun clearCloudConfigs(units: List<UnitConfig>): List<UnitConfig> {
        if (units.isEmpty()) {
            LogUtil.warn(TAG, "clearConfigs: input units empty")
            return listOf()
        }
        /*
         * Collects the configurations that do not fit into the current region, thus they need to be cleared.
         */
        val unfitConfigs = mutableListOf<UnitConfig>()
        units.forEach { config ->
            if (config.sourceRegion == Utils.getCachedRegion()) {
                LogUtil.warn(TAG, "clearConfigs: woo,region already correct:$config")
            } else {
                val unitId = config.unitId
                val unitName = config.unitName
                //clear config
                fileMap.remove(unitId)
                val remoteUnitContent = remoteTable.getString(unitName, null)
                // Only units with a stored config have their file entry removed and are returned,
                // so a unit without a config keeps its file-table entry but loses its cached copy.
                if (remoteUnitContent != null) {
                    remoteTable.remove(unitName)
                    //clear file
                    fileTable.remove(unitId.toString())
                    unfitConfigs += config
                }
            }
        }
        return unfitConfigs
    }

    fun getFile(unitId: Int): AIFile? {
        // The cache is checked first. A table entry that is missing, empty or unparseable gives
        // null and is not cached, so the next call reads the table again.
        val cachedAIFile = fileMap[unitId]
        if (cachedAIFile != null) {
            return cachedAIFile
        }
        val jsonStr = fileTable.getString(unitId.toString(), null)
        if (jsonStr.isNullOrEmpty()) return null
        val type = object : TypeToken<AIFile>() {}.type
        val newFile = ParseUtil.parseJsonFromString<AIFile>(jsonStr, type)
        if (newFile != null) {
            fileMap[unitId] = newFile
            return newFile
        }
        return null
    }

    fun setFile(file: AIFile): Boolean {
        // The lock makes the read-compare-write below atomic across setFile callers. getFile
        // itself is not locked.
        synchronized(this) {
            LogUtil.debugSanitized(TAG, "setFile $file")
            val jsonStr = ParseUtil.toJsonString(file)
            // Nothing is stored if serialization yields an empty or null string.
            if (jsonStr.isNullOrEmpty()) return false
            val unitIdStr = file.unitId.toString()
            val lastFile = this.getFile(file.unitId)
            // Only a strictly lower version is refused. Example: stored 5 and incoming 4 is
            // ignored, while incoming 5 overwrites the stored record.
            if (lastFile != null && file.unitVersion < lastFile.unitVersion) {
                LogUtil.info(TAG, "setFile: ignore ${file.unitId}-${file.unitVersion}, local=${lastFile.unitVersion}")
                return false
            }
            // The table is written before the cache, and the cache then holds the caller's object
            // rather than a re-parsed copy.
            fileTable.putString(unitIdStr, jsonStr)
            fileMap[file.unitId] = file
            LogUtil.warn(TAG, "setFile: accept ${file.unitId}-${file.unitVersion}, local=${lastFile?.unitVersion}")
            return true
        }
    }

    fun getUpdateInterval(): Long {
        return commonRW.getLong(KEY_CONFIG_UPDATE_INTERVAL, 0L)
    }

    fun setUpdateInterval(interval: Long) {
        commonRW.putLong(KEY_CONFIG_UPDATE_INTERVAL, interval)
    }

    fun getLastForceTime(): Long {
        // The default of -1 separates "never forced" from any real timestamp.
        return commonRW.getLong(KEY_LAST_FORCE_UPDATE_TIME, -1L)
    }

    fun refreshForceTime() {
        commonRW.putLong(KEY_LAST_FORCE_UPDATE_TIME, System.currentTimeMillis())
    }

    fun handleRegionChange() {
        commonRW.checkKey(0, KEY_CONFIG_UPDATE_NUM)
        // Stores the wall-clock time of the region change, which getRegionChangeTime reads back
        // with a default of 0.
        commonRW.putLong(KEY_REGION_CHANGE_TIME, System.currentTimeMillis())
    }

    fun getRegionChangeTime(): Long {
        return commonRW.getLong(KEY_REGION_CHANGE_TIME, 0L)
    }

    fun getUnitConfig(unitName: String): UnitConfig? {
        // A missing entry is passed to the parser as an empty string. A null result is logged and
        // returned.
        val configJson = remoteTable.getString(unitName, "")
        val config = ConfigParser.createFromJsonStr(configJson)
        if (config == null) {
            LogUtil.warn(TAG, "getUnitConfig with $unitName failed")
        }
        return config
    }

    fun getUnitDownloadSuccessTime(): Long {
        return commonRW.getLong(KEY_UNITS_DOWNLOAD_SUCCESS_TIME, 0L)
    }

    fun parseConfigFromRemoteFile(filePath: String): RemoteUnitConfig? {
        val file = File(filePath)
        return if (file.exists()) {
            // Only a missing file is mapped to null; errors from reading or parsing are not caught
            // here.
            val configJson = file.readText()
            ConfigParser.createRemoteFromJsonStr(configJson)
        } else {
            null
        }
    }

    fun setUnitConfig(config: UnitConfig): Boolean {
        // Picks the config subtype by the isDetector, isOcr and isOap flags. If a cast fails, the
        // original config is used, so serialization always proceeds.
        val setConfig = if (config.isDetector()) {
            if (config.isOcr()) {
                config as? OcrDetectorConfig ?: config
            } else {
                config as? DetectorConfig ?: config
            }
        } else if (config.isOap()) {
            config as? OapConfig ?: config
        } else {
            config
        }
        val configJsonStr = ParseUtil.toJsonString(setConfig)
        // The config is stored under its unit name only when serialization produced text, and the
        // return value reports whether that write happened.
        if (configJsonStr.isNotEmpty()) {
            remoteTable.putString(config.unitName, configJsonStr)
        }
        return configJsonStr.isNotEmpty()
    }

    fun parseOapConfigFromRemoteFile(filePath: String): RemoteOapConfig? {
        val file = File(filePath)
        return if (file.exists()) {
            parseOapConfig(file.readText())
        } else {
            null
        }
    }

    fun parseOapConfig(oapJson: String): RemoteOapConfig? {
        return runCatching {
            // A document without a non-empty oapName yields null. Malformed JSON, or JSON that is
            // not an object, throws inside runCatching, which logs the error and returns null.
            val oapName = JsonParser.parseString(oapJson).asJsonObject.get("oapName")?.asString
            if (oapName.isNullOrEmpty()) {
                return null
            }
            val type =
                object :
                    TypeToken<RemoteOapConfig>() {}.type
            // The same JSON is then deserialized in full into RemoteOapConfig.
            ConfigParser.fromJsonOap(oapJson, type) as RemoteOapConfig?
        }.onFailure { ex -> LogUtil.error(TAG, "parseOapConfig $oapJson err. ${ex.message}") }.getOrNull()
    }

    fun getUpdateFiles(): Map<Int, AIFile> {
        // Returns the live cache rather than a copy. Every stored unit is included: getFile
        // returns a cached entry at once and loads the others.
        // Keys that are not integers are skipped, and entries that fail to parse stay out of
        // fileMap.
        fileTable.keys()?.map { it.toIntOrNull() }?.filterNotNull()?.forEach { unitId ->
            getFile(unitId)
        }
        return fileMap
    }

    fun parseGroupFromRemoteFile(filePath: String): RemoteGroupConfig? {
        val file = File(filePath)
        return if (file.exists()) {
            // A JsonParseException raised while parsing the group is logged and mapped to null.
            return try {
                parseGroupConfig(file.readText())
            } catch (e: JsonParseException) {
                LogUtil.error(TAG, "parseSceneFromRemoteFile $filePath err. ${e.message}")
                null
            }
        } else {
            null
        }
    }

    fun parseGroupConfig(jsonStr: String): RemoteGroupConfig? {
        val type = object : TypeToken<RemoteGroupConfig>() {}.type
        // The first pass parses the whole group; if it yields null, the method ends early.
        val config = ParseUtil.parseJsonFromString<RemoteGroupConfig>(jsonStr, type) ?: return null
        return runCatching {
            val units = mutableListOf<RemoteUnitConfig>()
            // Each unitList element is parsed again by ConfigParser as a remote unit. Elements
            // that parse to null are dropped, and each kept unit takes the group's
            // globalPublishVersion.
            JsonParser.parseString(jsonStr).asJsonObject.getAsJsonArray("unitList")?.forEach {
                ConfigParser.createRemoteFromJsonStr(it.toString())?.also { unit ->
                    unit.globalPublishVersion = config.globalPublishVersion
                    units += unit
                }
            }
            // Replaces the unit list from the first pass. If unitList is absent, the group ends up
            // with an empty list.
            config.unitList = units
            config
        }.onFailure { ex ->
            LogUtil.error(TAG, "parseGroupConfig $jsonStr err. ${ex.message}")
        }.getOrNull()
    }
}
