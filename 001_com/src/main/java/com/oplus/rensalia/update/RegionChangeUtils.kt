/*
 * Groups region-change and plugin-download hooks as static functions, and all of them are inert.
 * None reads its arguments: the config fetch only logs a warning and yields null, every check
 * returns false, and the two handlers have empty bodies.
 */
package com.oplus.rensalia.update

import android.content.Context
import com.oplus.rensalia.base.store.UnitUpdateConfig
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.configuration.data.local.LocalUnitStore
import com.oplus.rensalia.configuration.data.remote.UpdateUnitStore
import com.oplus.aiunit.third.mdp.data.UnitPublish
import dratelin.event.ScheduleEvent
import app.cloud.UnitPublishRecord

object RegionChangeUtils {
    private const val TAG: String = "RegionChangeUtils"

    /**
     * Logs a warning on every call and returns null whatever the store holds, so callers get no
     * prior configs.
     */
    @JvmStatic
    internal fun fetchOldConfigs(localUnitStore: LocalUnitStore): List<UnitConfig>? {
        LogUtil.warn(TAG, "fetchOldConfigs:not supported")
        return null
    }

    @JvmStatic
    internal fun handleRegionChangeAsync(context: Context,
                                oldUnitConfigs: List<UnitConfig>) {
        // not supported, do nothing
    }

    @JvmStatic
    internal fun handleDownloadPlugin(context: Context,
                                      event: ScheduleEvent,
                                      updateConfig: UnitUpdateConfig?,
                                      currentTemperature: Float) {
        // not supported, do nothing
    }

    /**
     * Returns false for any store and record without reading either.
     */
    @JvmStatic
    fun checkOverwrite(localUnitStore: LocalUnitStore,
                                publishRecord: UnitPublishRecord): Boolean {
        return false
    }

    @JvmStatic
    internal fun checkConfigNeedUpdate(old: UnitPublish
    ): Boolean {
        return false
    }

    /**
     * Answers false even when isRegionChanged is true, so the update store is never consulted.
     */
    @JvmStatic
    internal fun shouldInterceptDownload(isRegionChanged: Boolean,
                                        updateUnitStore: UpdateUnitStore): Boolean {
        return false
    }

}
