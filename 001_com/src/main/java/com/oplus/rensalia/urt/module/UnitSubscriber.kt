/*
 * Clears memory held by running units when a memory or app-switch event arrives, and only in the
 * main process. Only the first event of each batch decides which unit configs are picked. The
 * config manager filters candidates, and the unit manager and task store also filter them on
 * memory events. Each chosen config is then passed to RuntimeUtils.clearMemoryForUnitRunning on
 * the default coroutine scope, so the event callback itself does no clearing.
 */
package com.oplus.rensalia.urt.module

import android.util.Log
import app.event.AIEvent
import app.unit.schedule.IUnitManager
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.aiunit.urt.base.RuntimeUtils
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import dratelin.event.AppSwitchEvent
import dratelin.event.MemoryEvent

internal class UnitSubscriber: EventSubscriber, KoinComponent {
    companion object {
        private const val TAG = "RensaLia-UnitSubscriber"
    }

    /**
     * Resolved from Koin on first access rather than when the subscriber is built.
     */
    private val configManager: IUnitConfigManager? by lazy { get<IUnitConfigManager>() }

    private val unitChecker by inject<IUnitManager>()
    private val scheduler by inject<TaskStateStore>()

    override fun observable(): Array<EventId> {
        // Outside the main process the array is empty, so this subscriber observes no event ids
        // there.
        return if (ProcessUtil.isMainProcess()) arrayOf(EventId.MEMORY, EventId.APP_SWITCH) else emptyArray()
    }

    override fun onEvents(events: List<AIEvent>) {
        // An empty batch returns at once; when a batch has several events, only the first is
        // checked and the rest are ignored.
        val firstEvent = events.firstOrNull() ?: return
        val unitList: List<UnitRunningConfig>? = when (firstEvent) {
            //内存达到上线、清理
            is MemoryEvent -> {
                // A unit qualifies only when its memory setting is enabled and it is either
                // installed or has a task held under its unit name.
                configManager?.queryAllUnitConfigs {
                    it.runningInfo?.memory?.enable == true &&
                            (unitChecker.isUnitInstalled(it.unitId) || scheduler.containsTask(it.unitName))
                }
            }

            //应用切换，清理应用
            is AppSwitchEvent -> if (firstEvent.activityFront && firstEvent.activityTags?.contains("clear") == true) {
                // Reached only when the activity came to the front and its tags contain "clear";
                // otherwise unitList is null.
                configManager?.queryAllUnitConfigs {
                    it.runningInfo?.memory?.enable == true && it.isSupport
                }
            } else null

            else -> null
        }

        // A coroutine is launched even when unitList is null, and in that case the loop body never
        // runs.
        DefaultThreadScope.DEFAULT.launch {
            unitList?.forEach { unitConfig ->
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d(TAG, "clear memory for event $firstEvent")
                }
                RuntimeUtils.clearMemoryForUnitRunning(unitConfig)
            }
        }
    }
}
