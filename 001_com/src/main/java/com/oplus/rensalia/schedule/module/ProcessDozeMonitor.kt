/*
 * Listens for screen and doze events and passes each change on to the services of scheduled tasks
 * as a foreground update. observable registers interest in SCREEN and DOZE_MODE. onEvents maps the
 * event state to a foreground flag and a trigger type. triggerUpdateProcessForeground then reads
 * the current tasks from the Koin-injected TaskStateStore and starts one service intent per
 * allowed task.
 */
package com.oplus.rensalia.schedule.module

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.aiunit.schedule.runtime.service.ProcessForegroundHelper
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import dratelin.event.DozeEvent
import dratelin.event.ScreenEvent

class ProcessDozeMonitor(val context: Context) : EventSubscriber, KoinComponent {

    companion object {
        private const val TAG = "ProcessDozeMonitor"
    }

    /**
     * Resolved lazily by Koin and read again on each trigger, so every update sees the task list
     * as it is at event time.
     */
    private val scheduler: TaskStateStore by inject()

    override fun observable(): Array<EventId> {
        return arrayOf(EventId.SCREEN, EventId.DOZE_MODE)
    }

    override fun onEvents(events: List<AIEvent>) {
        // Only the first event of a batch is handled, and an empty list returns without doing
        // anything.
        val event = events.firstOrNull() ?: return
        if (event is ScreenEvent) {
            LogUtil.debug(TAG, "onEvents, ScreenEvent: $event")
            // Screen state 0 sends isForeground true and any other state sends false, while doze
            // reverses this so that state 0 sends false.
            if (event.state == 0) {
                // Trigger type 1 marks a screen event and 2 marks a doze event, and the type is
                // passed on unchanged as key_foreground_trigger_type.
                triggerUpdateProcessForeground(1, true)
            } else {
                triggerUpdateProcessForeground(1, false)
            }
        } else if (event is DozeEvent) {
            LogUtil.debug(TAG, "onEvents, DozeEvent: $event")
            if (event.state == 0) {
                triggerUpdateProcessForeground(2, false)
            } else {
                triggerUpdateProcessForeground(2, true)
            }
        }
    }

    private fun triggerUpdateProcessForeground(triggerType: Int, isForeground: Boolean) {
        val tasks = scheduler.getTasks()
        // Tasks whose oapApi fails isOapApiAllowed are dropped, and tasks with a null mutexGroup
        // are skipped below.
        val filteredTasks = tasks.filter {
            ProcessForegroundHelper.isOapApiAllowed(it.oapApi)
        }
        filteredTasks.forEach {
            it.mutexGroup?.apply {
                // A failure for one task is only logged, so the loop still goes on to notify the
                // remaining tasks.
                runCatching {
                    LogUtil.info(
                        TAG,
                        "triggerUpdateProcessForeground, className: ${getServiceClassName()}, isForeground: $isForeground, triggerType: $triggerType"
                    )

                    val intent = Intent()
                    // The explicit component is built from this context's package and the group's
                    // service class name.
                    intent.setComponent(
                        ComponentName(
                            context,
                            getServiceClassName()
                        )
                    )
                    // The three extras carry the update flag, the new foreground state and the
                    // trigger type to the started service.
                    intent.putExtra("key_trigger_foreground_update", true)
                    intent.putExtra("key_is_foreground", isForeground)
                    intent.putExtra("key_foreground_trigger_type", triggerType)
                    context.startService(intent)
                }.onFailure {
                    LogUtil.error(TAG, "triggerUpdateProcessForeground failed. ${it.message}")
                }

            }
        }
    }
}
