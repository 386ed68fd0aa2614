/*
 * Scope for scheduled work; SCHEDULE is its shared instance on AIDispatchers.Schedule.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class ScheduleThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val SCHEDULE = ScheduleThreadScope("schedule", AIDispatchers.Schedule)
    }
}
