/*
 * Keeps a persistent map from new unit ids to the sets of old ids they replace, and reports which
 * old ids have an installed new counterpart. Updates come from a bundled JSON asset or an external
 * config file. Either one is applied only when its version is higher than the stored one; the
 * key-value store is then rewritten and the in-memory LegacyMap is rebuilt from it. Queries read
 * only that in-memory map, as of its lazy load or last rebuild, plus install state from
 * InstallManager. checkIfLegacy, hasLegacy and the update path are synchronized on the instance.
 */
package com.oplus.rensalia.configuration.router.legacy

import android.content.Context
import android.util.Log
import rensalia.orange.api.InstallManager
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.configuration.data.base.LegacyIdMapConfig
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File

class LegacyRouter : KoinComponent {

    // legacy map:
    // new id -> old id set

    private val legacyTable: KeyValueStore by lazy {
        // Opened on first use. Each entry maps a new id to its old-id set, except the version key,
        // whose set holds the single version string.
        OKVRW.getRW(LEGACY_ID_MAP_TABLE)
    }

    /**
     * Cache of the parsed asset config. It is set only after a successful parse, so a failed parse
     * is retried on the next load.
     */
    private var legacyIdMapFromAssets: LegacyIdMapConfig? = null

    /**
     * Returns true only when id is among the old ids and at least one id returned by getNew(id) is
     * installed locally. For example, if getNew("3") returns {"7"} and 7 is installed, "3" yields
     * true. An id outside every old set returns false before install state is queried.
     */
    @Synchronized
    private fun checkIfLegacy(id: String): Boolean {
        val tag = "isLegacyId, legacy id :$id,"

        if (localLegacyTable.allAllOlds().contains(id).not()) {
            return false
        }

        val newIds = localLegacyTable.getNew(id)

        if (newIds.isEmpty()) {
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$TAG", "$tag has no corresponding new id, false")
            }
            return false
        }

        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "$tag, new id set: $newIds")
        }

        for (newId in newIds) {
            if (orange.isLocalInstalled(newId)) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "$tag corresponding new id:$newId is installed, true")
                }
                return true
            }
        }

        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "$tag not any corresponding new id installed, false")
        }

        return false
    }

    /**
     * Resolved from Koin on first access and used only for isLocalInstalled checks.
     */
    private val orange: InstallManager by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    // local data store

    private val localLegacyTable: LegacyMap by lazy {
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "localLegacyTable")
        }
        // Built from the store on first access. Entries whose old-id set is missing or empty are
        // left out, so they never count as mappings.
        LegacyMap().apply {
            legacyTable.keys()?.forEach { newId ->
                if (newId == LEGACY_ID_MAP_TABLE_VERSION_KEY) {
                    // 遍历时，可能存在一些版本信息key
                    // 这种场景下，直接跳过。
                    return@forEach
                }

                val oldIds = legacyTable.getStringSet(newId, null)
                if (!oldIds.isNullOrEmpty()) {
                    this[newId] = oldIds
                } else {
                    if (LogUtil.logLevel <= Log.DEBUG) {
                        Log.d("RensaLia-$TAG", "localLegacyTable, new: $newId, old: empty, continue.")
                    }
                }
            }
        }
    }

    /**
     * Collects the union of old ids for every locally installed new id. New ids for which getOld
     * returns null add nothing, and ids shared by several new ids appear once in the result.
     */
    fun getNeedUninstallLegacyIds(): Set<String> {
        val legacyIds = mutableSetOf<String>()
        val allNews = localLegacyTable.getAllNews()
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "getNeedUninstallLegacyIds, all new id: ${allNews.joinToString()}")
        }
        val installedNews = allNews.filter {
            orange.isLocalInstalled(it)
        }
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "getNeedUninstallLegacyIds, installed new id: ${installedNews.joinToString()}")
        }
        installedNews.forEach { newId ->
            localLegacyTable.getOld(newId)?.let { oldIds ->
                val oldIdSet = oldIds.toSet()
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "getNeedUninstallLegacyIds, new id: $newId, old id: ${oldIdSet.joinToString()}")
                }
                legacyIds.addAll(oldIdSet)
            }
        }

        return legacyIds
    }

    private fun getLegacyIdMapVersion(): Int {
        val versionCol = legacyTable.getStringSet(LEGACY_ID_MAP_TABLE_VERSION_KEY, null)
        // The version is valid only as a one-element set holding an integer. {"4"} gives 4, while
        // a missing set, {"4","5"} or {"x"} falls back to the default.
        val localVersion = if (versionCol != null && 1 == versionCol.size) {
            try {
                versionCol.first().toInt()
            } catch (e: NumberFormatException) {
                LEGACY_ID_MAP_TABLE_VERSION_DEFAULT_VALUE
            }
        } else {
            LogUtil.debug(TAG, "getLegacyIdMapVersion, version format error, size: ${versionCol?.size}")
            LEGACY_ID_MAP_TABLE_VERSION_DEFAULT_VALUE
        }

        return localVersion
    }

    /**
     * Parses the asset at most once successfully per instance. Later calls return the cached
     * config without rereading the asset.
     */
    @Synchronized
    private fun loadLegacyMapFromAssets(context: Context): LegacyIdMapConfig? {
        val tempLegacyMap = legacyIdMapFromAssets
        if (null != tempLegacyMap) {
            LogUtil.debug(TAG, "loadLegacyMapFromAssets local not null, already loaded")
            return tempLegacyMap
        }

        val type = object : TypeToken<LegacyIdMapConfig>() {}.type
        ParseUtil.parseJsonFromAssets<LegacyIdMapConfig?>(
            context = context,
            path = LEGACY_ID_MAP_ASSETS_NAME,
            type = type
        ).let { list ->
            if (list == null) {
                LogUtil.debug(TAG, "loadLegacyMapFromAssets, uninstall legacy map is null.")
                // The cache is still null here, so null is returned and nothing is stored.
                return legacyIdMapFromAssets
            }
            legacyIdMapFromAssets = list.copy()
            LogUtil.debug(TAG, "loadLegacyMapFromAssets, load success, version: ${legacyIdMapFromAssets?.version}")
        }

        if (LogUtil.logLevel <= Log.DEBUG) {
            legacyIdMapFromAssets?.legacyIdMap?.forEach {
                Log.d("RensaLia-$TAG", "loadLegacyMapFromAssets, new: ${it.key}, olds: ${it.value.joinToString()}")
            }
        }

        return legacyIdMapFromAssets
    }

    /**
     * Writes the version in the one-element string-set form that getLegacyIdMapVersion requires,
     * and returns the store's result.
     */
    private fun setLegacyIdMapVersion(version: Int): Boolean {
        return legacyTable.putStringSet(LEGACY_ID_MAP_TABLE_VERSION_KEY, setOf(version.toString()))
    }

    @Synchronized
    private fun syncLocal() {
        // Clearing first drops entries the store no longer holds. Accessing the map here also runs
        // its lazy load before the clear.
        localLegacyTable.clear()

        legacyTable.keys()?.forEach { key ->
            val oldIds = legacyTable.getStringSet(key, null)
            // The version key is excluded by one of these two checks whether its set is empty or
            // not, so it never enters the in-memory map.
            if (oldIds.isNullOrEmpty()) {
                LogUtil.debug(TAG, "syncLocal, new id $key, don't map to any legacy id, skip.")
                return@forEach
            }

            if (key == LEGACY_ID_MAP_TABLE_VERSION_KEY) {
                LogUtil.info(TAG, "syncLocal, version: ${oldIds.joinToString()}")
                return@forEach
            }

            localLegacyTable[key] = oldIds
        }

        localLegacyTable.forEach { key, value ->
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$TAG", "syncLocal, $key, ${value.joinToString()}")
            }
        }
    }

    // sync data from file to local
    @Synchronized
    private fun updateLegacyMap(newConfig: LegacyIdMapConfig) {
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d(
                "RensaLia-$TAG",
                "updateLegacyMap, new version: ${newConfig.version}, new config " +
                        "${newConfig.legacyIdMap}; old config: ${localLegacyTable.decentToString()}"
            )
        }

        // Version gate: with stored version 3, a config with version 3 changes nothing and one
        // with version 4 rewrites everything. With no stored version, the default -1 lets any
        // version of 0 or more through.
        val curVersion = newConfig.version
        val localVersion = getLegacyIdMapVersion()
        if (curVersion <= localVersion) {
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$TAG", "updateLegacyMap, curVersion: $curVersion <= localVersion: $localVersion, no need to update.")
            }
            return
        }
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "updateLegacyMap, curVersion: $curVersion > localVersion: $localVersion, start updating.")
        }

        // The whole store, version included, is wiped so that new ids absent from the new config
        // don't survive. The version is written back right after.
        legacyTable.clear()
        setLegacyIdMapVersion(curVersion)
        newConfig.legacyIdMap.let {
            if (!it.isNullOrEmpty()) {
                it.forEach { entity ->
                    LogUtil.debug(TAG, "updateLegacyMap, news: ${entity.key}, olds: ${entity.value.joinToString()}")
                    legacyTable.putStringSet(
                        entity.key, entity.value
                    )
                }
                // Rebuilds the in-memory map so queries see the new entries. The empty branch also
                // rebuilds, which leaves the map empty because only the version key remains in the
                // store.
                syncLocal()
            } else {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "updateLegacyMap, set legacy map to empty")
                }
                syncLocal()
            }
        }
    }

    /**
     * Applies the bundled asset through the same version gate. Since the parsed asset is cached,
     * repeated calls change nothing once its version is stored or exceeded.
     */
    fun updateWithAssetsMap(context: Context) {
        loadLegacyMapFromAssets(context)?.let {
            updateLegacyMap(it)
        } ?: let {
            LogUtil.warn(TAG, "updateWithAssetsMap, loaded config is null, skipped")
        }
    }

    /**
     * Reads a config from the given path. A null or empty path, or a parse result that is null or
     * not a LegacyIdMapConfig, leaves the stored map unchanged.
     */
    fun updateWithConfigFile(configPath: String?) {
        if (configPath.isNullOrEmpty()) {
            LogUtil.debug(TAG, "updateWithConfigFile, path is empty or null.")
            return
        }

        val type = object : TypeToken<LegacyIdMapConfig>() {}.type
        (ParseUtil.parseJsonFromFile(
            file = File(configPath),
            type = type
        ) as? LegacyIdMapConfig).let { config ->
            if (config == null) {
                LogUtil.warnSanitized(TAG, "updateWithConfigFile, config parsed from $configPath is null, return")
                return
            }

            updateLegacyMap(config)
        }
    }

    /**
     * True when the id, as a decimal string, is one of the new ids in the in-memory map. Install
     * state is not consulted.
     */
    @Synchronized
    fun hasLegacy(unitId: Int): Boolean {
        return localLegacyTable.getAllNews().contains(unitId.toString())
    }

    /**
     * Keeps the ids for which checkIfLegacy holds, taking the lock separately for each id. toSet
     * collapses duplicates and keeps first-seen order.
     */
    fun filterLegacy(ids: List<Int>): Set<Int> {
        return ids.filter {
            checkIfLegacy(it.toString())
        }.toSet()
    }

    companion object {
        private const val TAG = "LegacyRouter"
        private const val LEGACY_ID_MAP_TABLE = "LegacyIdMapTable"
        private const val LEGACY_ID_MAP_TABLE_VERSION_KEY = "version"
        /**
         * Returned when the stored version is missing or malformed, so any config with version 0
         * or higher counts as newer.
         */
        private const val LEGACY_ID_MAP_TABLE_VERSION_DEFAULT_VALUE = -1
        private const val LEGACY_ID_MAP_ASSETS_NAME = "legacy_id_map.json"
    }
}
