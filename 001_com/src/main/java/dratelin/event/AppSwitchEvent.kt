/*
 * Holds the state of an app and one of its activities under EventId.APP_SWITCH, each with a front
 * flag, a name and a tag list, and can duplicate itself.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

class AppSwitchEvent : AIEvent(EventId.APP_SWITCH) {
    var appFront = false
    @JvmField
    var appPackage: String? = null
    var appTags: ArrayList<String>? = null
    var activityFront = false
    @JvmField
    var activity: String? = null
    var activityTags: ArrayList<String>? = null

    companion object {

    }

    /**
     * Shallow copy: the new event shares the same tag list objects, so changing a list through one
     * event shows in the other.
     */
    fun copy(): AppSwitchEvent {
        val event = AppSwitchEvent()
        event.appFront = appFront
        event.appPackage = appPackage
        event.appTags = appTags
        event.activityFront = activityFront
        event.activity = activity
        event.activityTags = activityTags

        return event
    }

    fun setActivity(activity: String?) {
        this.activity = activity
    }

    fun setAppPackage(appPackage: String?) {
        this.appPackage = appPackage
    }

    override fun toString(): String {
        return "AppEvent(appFront:" + appFront + ", appPackage:" + appPackage + ", appTags:" + appTags +
                ", activityFront:" + activityFront + ", activity:" + activity + ", activityTags:" + activityTags + ")"
    }
}
