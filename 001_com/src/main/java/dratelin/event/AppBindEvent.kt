package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

/**
 * Tagged EventId.APP_BIND; its fields are read-only and always empty.
 */
class AppBindEvent : AIEvent(EventId.APP_BIND) {

    val bindPackage: String = ""
    val bindAction: String = ""
    val bindExtra: String = ""
    val bindEventTime: Long = 0L
    val bindType: Int = 0
    val bindEventType: Int = 0

    companion object {

    }
}
