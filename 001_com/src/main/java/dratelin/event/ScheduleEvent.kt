/*
 * Carries one integer job id under EventId.SCHEDULE; equal ids give equal events.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

data class ScheduleEvent(val jobId: Int) : AIEvent(EventId.SCHEDULE)
