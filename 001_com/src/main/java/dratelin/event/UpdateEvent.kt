/*
 * Requests an update under a caller-chosen EventId, carrying the caller name, optional bind and
 * app-switch events, a scene name and a query filter, and reports back through an optional
 * UpdateListener; two predicates classify the id.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.rensalia.dratelin.data.EventId

class UpdateEvent(eventId: EventId, val listener: UpdateListener?) : AIEvent(eventId) {
    var appCaller = ""
    var bindEvent: AppBindEvent? = null
    var appEvent: AppSwitchEvent? = null
    var sceneName = "all_scene"
    var queryFilter: QueryFilter? = null

    companion object {

    }

    /**
     * onProgress has an empty default body, so implementations need supply only onSuccess and
     * onFail.
     */
    interface UpdateListener {
        companion object {

        }

        fun onSuccess(result: Long)

        fun onFail(code: Int)

        fun onProgress(progress: Int) {
        }
    }

    /**
     * False only for SETTINGS_CALL and APP_CALL; every other id, APP_INIT included, gives true.
     */
    fun isNotCallEvent(): Boolean {
        return eventId != EventId.SETTINGS_CALL && eventId != EventId.APP_CALL
    }

    /**
     * True for exactly these five ids, whatever the other fields hold.
     */
    fun isInitOrPrivacyEvent(): Boolean {
        return eventId == EventId.APP_INIT ||
                eventId == EventId.PRIVACY_CONFIRM ||
                eventId == EventId.APP_CHECK_UPDATE ||
                eventId == EventId.SYS_CHANGE ||
                eventId == EventId.OPUSH
    }

    override fun toString(): String {
        return "UpdateEvent(listener=$listener, appCaller='$appCaller', " +
                "bindEvent=$bindEvent, appEvent=$appEvent, " +
                "sceneName=$sceneName, ) ${super.toString()}"
    }


}
