/*
 * Subscribes to a fixed list of remote config ids through an injected UpdateChecker and sends each
 * downloaded file path to where it is kept. Construction posts the first subscription 5 s later on
 * a dedicated handler thread. An AtomicBoolean makes subscription happen once, until a
 * country-change system event resets the checker, clears the flag and subscribes again. onUpdate
 * hands seven ids' paths to PublicRepository, the legacy id map to UnitRouter, and two ids to
 * CommonUnitStore keys. Unknown ids are ignored, and failures are only logged.
 */
package com.oplus.aiunit.update

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import app.event.AIEvent
import app.updater.UpdateChecker
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.PublicRepository
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.data.event.SysConfig
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import dratelin.event.SysEvent

class ConfigManager(context: Context): KoinComponent, UpdateChecker.UpdateCallback, EventSubscriber {
    private val configMdpClient: UpdateChecker by inject()
    private val unitRouter by lazy {
        UnitRouter.getInstance(context)
    }
    private val subscribeThread by lazy {
        HandlerThread("ConfigSubscribe").apply {
            start()
        }
    }
    private val subscribeHandler by lazy {
        Handler(subscribeThread.looper)
    }
    /**
     * Guards subscribe so repeated calls cannot register the same checks twice; only onEvents sets
     * it back to false.
     */
    private val hasSubscribe = AtomicBoolean(false)
    /**
     * Every id here has a branch in onUpdate; an id added here without one falls through to the
     * ignore branch.
     */
    private val configIds = listOf(
        ID_AI_SUBSYSTEM_DEMO_CONFIG,
        ID_OAP_PROCESS_CONFIG,
        ID_API_QUOTA_CONTROL,
        ID_SCHEDULE_PROCESS_CONFIG,
        ID_HEAVY_UNITS_UPDATE_CONFIG,
        ID_ACDP_SWITCH_CONFIG,
        ID_ACDP_UPDATE_CONFIG,
        ID_AI_SUBSYSTEM_LEGACY_ID_MAP_REMOTE,
        ID_UNIT_UPDATE_CONFIG,
        ID_APP_SWITCH_CONFIG
    )

    init {
        // Reading subscribeHandler here also forces the lazy HandlerThread to be created and
        // started.
        subscribeHandler.postDelayed({
            subscribe()
        }, SUBSCRIBE_DELAY_MS)
    }

    private fun subscribe() {
        // The first caller flips false to true and subscribes; later calls do nothing until the
        // flag is cleared.
        if (hasSubscribe.compareAndSet(false, true)) {
            LogUtil.info(TAG, "subscribe $configIds")
            configIds.forEach {
                configMdpClient.checkUpdate(it, this)
            }
        }
    }

    override fun onUpdate(configId: String, filePath: String) {
        LogUtil.info(TAG, "onUpdate, configId: $configId")
        when (configId) {
            ID_AI_SUBSYSTEM_DEMO_CONFIG,
            ID_OAP_PROCESS_CONFIG,
            ID_API_QUOTA_CONTROL,
            ID_ACDP_SWITCH_CONFIG,
            ID_ACDP_UPDATE_CONFIG,
            ID_SCHEDULE_PROCESS_CONFIG,
            ID_HEAVY_UNITS_UPDATE_CONFIG -> {
                // For these seven ids, only the path is recorded, keyed by config id, with
                // PublicRepository.
                PublicRepository.setInternalConfigPath(configId, filePath)
            }
            ID_AI_SUBSYSTEM_LEGACY_ID_MAP_REMOTE -> {
                // 映射表单独处理
                unitRouter.updateLegacyMapWithConfigFile(filePath)
            }
            ID_APP_SWITCH_CONFIG -> {
                // Both of these ids only persist the path under a fixed key; the file is not read
                // here.
                CommonUnitStore.commonRW.putString("app_switch_config_path", filePath)
            }
            ID_UNIT_UPDATE_CONFIG -> {
                CommonUnitStore.commonRW.putString("unit_update_config_path", filePath)
            }
            else -> {
                // ignore
            }
        }
    }

    override fun onFail(configId: String, throwable: Throwable) {
        LogUtil.warn(TAG, "onFail, configId: $configId, error: ${throwable.message}")
    }

    override fun observable() = arrayOf(EventId.SYS_CHANGE)

    override fun onEvents(events: List<AIEvent>) {
        // An empty list returns early, and only the first event of a batch is examined.
        events.firstOrNull() ?: return
        events.firstOrNull().run {
            if (this is SysEvent && this.config == SysConfig.COUNTRY) {
                LogUtil.info(TAG, "onEvents, country change")
                // The order matters: reset the checker, then clear the flag so that compareAndSet
                // in subscribe succeeds and all ten ids are checked again.
                configMdpClient.reset()
                hasSubscribe.set(false)
                subscribe()
            }
        }
    }

    companion object {
        private const val TAG = "ConfigManager"

        private const val SUBSCRIBE_DELAY_MS = 5000L
        private const val ID_AI_SUBSYSTEM_DEMO_CONFIG = "ai_subsystem_demo_config"
        private const val ID_OAP_PROCESS_CONFIG = "oap_process_config"
        private const val ID_API_QUOTA_CONTROL = "api_quota_control"
        private const val ID_ACDP_SWITCH_CONFIG = "acdp_switch_config"
        private const val ID_ACDP_UPDATE_CONFIG = "acdp_update_config"
        private const val ID_SCHEDULE_PROCESS_CONFIG = "schedule_process_config"
        private const val ID_HEAVY_UNITS_UPDATE_CONFIG = "heavy_units_update_config"
        private const val ID_AI_SUBSYSTEM_LEGACY_ID_MAP_REMOTE = "ai_subsystem_legacy_id_map_remote"
        private const val ID_UNIT_UPDATE_CONFIG = "unit_update_config" // 小模型更新配置
        private const val ID_APP_SWITCH_CONFIG = "app_switch_config" // 分应用开关配置
    }
}
