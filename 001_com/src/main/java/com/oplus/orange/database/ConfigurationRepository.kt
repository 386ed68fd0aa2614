/*
 * Keeps an in-memory map from each configuration id to its newest InstallConfiguration, seeded
 * from the database and kept in step with inserts and deletes. initConfigFlow replaces the map
 * with the highest-version row for each id. Updates write to the database first and then merge by
 * version, while addInstallConfiguration merges into memory only. Every access to the map is made
 * while holding a lock on the map itself, and readers receive copies, so changing a returned
 * object's properties does not change the cached entry.
 */
package com.oplus.orange.database

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.InstallConfiguration

class ConfigurationRepository(private val database: InstallConfigurationDatabase) {

    companion object {
        private const val TAG = "ConfigurationRepository"
    }

    /**
     * Queried on each access, so a later initConfigFlow call sees the rows stored since.
     */
    private val allNewConfigList get() = database.installConfigurationDao().getAllNewConfiguration()

    /**
     * Serves both as the cache and as the lock object, and holds at most one configuration per id.
     */
    private val allNewConfigMap = HashMap<String, InstallConfiguration>()

    fun initConfigFlow() {
        allNewConfigList.let { allNewConfigList ->
            LogUtil.debug(TAG, "init config list, size: ${allNewConfigList.size}")
            // Clearing and refilling happen under one lock, so readers never see a half-filled
            // map; the database query runs before the lock is taken.
            synchronized(allNewConfigMap) {
                allNewConfigMap.clear()
                allNewConfigMap.putAll(allNewConfigList.associateBy { it.id })
            }
        }
        LogUtil.debug(TAG, "initConfigFlow end")
    }

    fun updateConfigurationList(list: List<InstallConfiguration>?) {
        if (list.isNullOrEmpty()) {
            return
        }
        try {
            // The database write comes first; if it throws, the map is left unchanged and the
            // error is only logged.
            database.installConfigurationDao().insertInstallConfiguration(list)
            synchronized(allNewConfigMap) {
                list.forEach {
                    val oldConfig = allNewConfigMap[it.id]
                    // An equal version also replaces the entry: a cached v3 is overwritten by an
                    // incoming v3, but it is kept when v2 arrives.
                    if (oldConfig == null || it.version >= oldConfig.version) {
                        allNewConfigMap[it.id] = it
                    }
                }
                LogUtil.debug(TAG, "updateConfiguration, allConfigListRef: ${allNewConfigMap.size}")
            }
        } catch (e: Throwable) {
            LogUtil.errorWithThrowable(TAG, "updateConfigurationSync, database update failed", e)
        }
    }

    fun getInstallConfiguration(id: String): InstallConfiguration? = synchronized(allNewConfigMap) {
        allNewConfigMap[id]?.copy()
    }

    fun getInstallConfigurationList(): List<InstallConfiguration> = synchronized(allNewConfigMap) {
        allNewConfigMap.values.map { it.copy() }
    }

    fun addInstallConfiguration(config: InstallConfiguration) {
        // Nothing is written to the database here, so a later initConfigFlow keeps this entry only
        // if the database has a matching row.
        synchronized(allNewConfigMap) {
            val oldConfig = allNewConfigMap[config.id]
            if (oldConfig == null || config.version >= oldConfig.version) {
                allNewConfigMap[config.id] = config
                LogUtil.debug(
                    TAG,
                    "addInstallConfiguration, id: ${config.id}"
                )
            }
        }
    }

    fun deleteConfiguration(config: InstallConfiguration) {
        LogUtil.debug(TAG, "deleteConfiguration, config: $config")
        try {
            database.installConfigurationDao().deleteInstallConfiguration(config)
            synchronized(allNewConfigMap) {
                val oldConfig = allNewConfigMap[config.id]
                // Only the exact cached version is evicted, so deleting an older version leaves
                // the newer cached entry in place.
                if (oldConfig != null && oldConfig.version == config.version) {
                    allNewConfigMap.remove(config.id)
                    LogUtil.debug(
                        TAG,
                        "deleteConfiguration, removed from map, id: ${config.id}"
                    )
                }
                // The highest version now stored for this id is put back in the map; for example,
                // deleting v5 while v4 remains restores v4.
                database.installConfigurationDao().getMaxVersionConfigurationById(config.id)
                    ?.apply {
                        allNewConfigMap[this.id] = this
                    }
            }
        } catch (e: Throwable) {
            LogUtil.errorWithThrowable(TAG, "deleteConfiguration, database delete failed", e)
        }
    }
}
