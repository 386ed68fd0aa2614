/*
 * Caches three configs (task schedule, quota control, heavy-units update) read through
 * ConfigLoaderUtils and exposes them via provider interfaces. It also fans out update notices to
 * listeners registered per config name. init must run first: it registers the inner listener with
 * PublicRepository and does the first load. On each notice, the inner listener reloads all three
 * caches and then calls a snapshot of the listeners for that name. The cached fields are volatile
 * so that readers see the newest reference, and the listener map is guarded by locking on itself.
 */
package com.oplus.aiunit.update

import com.oplus.rensalia.base.loader.ConfigLoaderUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.PublicRepository
import com.oplus.rensalia.configuration.data.HeavyUnitsUpdateConfig
import com.oplus.rensalia.configuration.data.QuotaControlConfig
import com.oplus.aiunit.configuration.data.configs.TaskScheduleConfig
import org.koin.core.component.KoinComponent

class ConfigUpdateManager :
    ITaskScheduleConfigProvider,
    IQuotaControlConfigProvider,
    IHeavyUnitsUpdateConfigProvider,
    IConfigUpdateManager,
    KoinComponent {
    /**
     * Stays null until loadConfig runs, or whenever the loader returns null for that name.
     */
    @Volatile
    private var _taskScheduleConfig: TaskScheduleConfig? = null

    override val taskScheduleConfig: TaskScheduleConfig?
        get() = _taskScheduleConfig

    @Volatile
    private var _quotaControlConfig: QuotaControlConfig? = null

    override val quotaControlConfig: QuotaControlConfig?
        get() = _quotaControlConfig

    @Volatile
    private var _heavyUnitsUpdateConfig: HeavyUnitsUpdateConfig? = null

    override val heavyUnitsUpdateConfig: HeavyUnitsUpdateConfig?
        get() = _heavyUnitsUpdateConfig

    /**
     * Maps a config name to its listeners; it is read and written only inside
     * synchronized(configListenerMap).
     */
    private val configListenerMap = mutableMapOf<String, MutableList<IConfigUpdateListener>>()

    private val innerConfigUpdateListener = object : IConfigUpdateListener {
        override fun onConfigUpdated(configName: String) {
            LogUtil.info(TAG, "onConfigUpdated: configName=$configName")
            // All three caches are reloaded whatever configName changed.
            loadConfig()
            // Copying under the lock lets callbacks run unlocked and register or unregister
            // without breaking the iteration.
            val list = synchronized(configListenerMap) {
                configListenerMap[configName]?.toList()
            }
            list?.forEach {
                it.onConfigUpdated(configName)
            }
        }
    }

    override fun init() {
        PublicRepository.registerInternalConfigUpdate(innerConfigUpdateListener)
        loadConfig()
    }

    private fun loadConfig() {
        val start = System.currentTimeMillis()
        _taskScheduleConfig = ConfigLoaderUtils.getNewestConfig("schedule_process_config", TaskScheduleConfig::class.java)
        _quotaControlConfig = ConfigLoaderUtils.getNewestConfig("api_quota_control", QuotaControlConfig::class.java)
        _heavyUnitsUpdateConfig = ConfigLoaderUtils.getNewestConfig("heavy_units_update_config", HeavyUnitsUpdateConfig::class.java)
        LogUtil.debug(TAG, "loadConfig cost ${System.currentTimeMillis() - start}ms")
    }

    override fun registerConfigUpdate(configName: String, listener: IConfigUpdateListener) {
        synchronized(configListenerMap) {
            // No duplicate check is made: a listener added twice for a name is called twice per
            // update.
            configListenerMap[configName]?.run {
                add(listener)
            } ?: run {
                configListenerMap[configName] = mutableListOf(listener)
            }
        }
    }

    override fun unregisterConfigUpdate(configName: String, listener: IConfigUpdateListener) {
        synchronized(configListenerMap) {
            // Removes one occurrence; an emptied list stays in the map.
            configListenerMap[configName]?.run {
                remove(listener)
            }
        }
    }

    /**
     * Delegates directly to the loader; the result is not cached here.
     */
    override fun <T> getNewestConfig(configName: String, jsonClass: Class<T>): T? {
        return ConfigLoaderUtils.getNewestConfig(configName, jsonClass)
    }

    companion object {
        private const val TAG = "ConfigUpdateManager"
    }
}
