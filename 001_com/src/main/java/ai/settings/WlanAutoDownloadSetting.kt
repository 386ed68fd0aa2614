/*
 * Backs a settings switch for automatic download over WLAN. The StepChangeListener base asks it
 * for the service info, the switch key and the current state, and tells it when the switch is
 * toggled. The state itself lives in UIController, and this class reads it, writes it and reports
 * each change.
 */
package ai.settings

import android.content.Context
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.settings.common.UIController
import preference.StepChangeListener

class WlanAutoDownloadSetting(val context: Context) : StepChangeListener() {
    override fun getServiceInfo(): StepChangeListener.ServiceInfo {
        return ServiceInfo().also { it.name = "com.oplus.settings.category.ia.strengthen_service" }
    }

    override fun getSwitchKey(): String {
        return UIController.getAutoDownloadSwitchKey()
    }

    override fun isChecked(): Boolean {
        // Returns the stored flag unchanged. The also block only adds a side effect, so every call
        // to isChecked posts one update event.
        return UIController.isWlanAutoDownloadEnable(context).also {
            val domain = if (UIController.isDomestic()) {
               "StrengthenService"
            } else {
                "SystemService"
            }
            UIController.postUpdateEvent(POST_UPDATE_EVENT_APP_AUTO_CALL, domain)
        }
    }

    override fun onCheckedChanged(checked: Boolean) {
        AppLogger.log("RensaLiaController", "onCheckedChanged $checked")
        UIController.setWlanAutoDownloadStatus(checked)
        val moduleId = "ai_settings"
        val eventId = "wlan_auto_download_switch"
        // The switch value becomes "1" or "0", and the timestamp is epoch milliseconds written as
        // a decimal string.
        val properties = hashMapOf("switch" to if (checked) "1" else "0","timestamp" to System.currentTimeMillis().toString())
        UIController.track(moduleId,eventId,properties)
        // A second event carries the same 1/0 state under a different event id and without a
        // timestamp.
        UIController.track("ai_settings", "settings_rensalia_auto_download", hashMapOf("state" to if (checked) "1" else "0"))
    }

    private companion object {
        private const val POST_UPDATE_EVENT_APP_AUTO_CALL = "APP_AUTO_CALL"
    }
}
