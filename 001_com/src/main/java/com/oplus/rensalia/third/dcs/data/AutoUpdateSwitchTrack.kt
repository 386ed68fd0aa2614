/*
 * Reports the auto-update switch state at most once per 24 hours, and only when
 * AppStatusOwner.isDomestic() holds, keeping the last report time under auto_update_state_time in
 * the common store.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.okvrw.OKVRW
import java.util.HashMap

// 自动更新合集开关
class AutoUpdateSwitchTrack(
    val switchOn: Boolean
) : ITrackData {
    private companion object {}

    override fun isReportable(): Boolean {
        if (AppStatusOwner.isDomestic().not()) {
            return false
        }
        val currentTime = System.currentTimeMillis()
        // lastTime is the time elapsed since the stored stamp; with no stamp (0) it equals the
        // current time, so the first call reports. Stamp at T and a call at T+25h give 90,000,000
        // > 86,400,000, which resets the stamp and returns true.
        val lastTime = currentTime -
                OKVRW
                    .getRW("common")
                    .getLong("auto_update_state_time", 0)
        if (lastTime > 0) {
            if (lastTime > 24 * 3600 * 1000L) {
                OKVRW.getRW("common").apply {
                    putLong("auto_update_state_time", currentTime)
                }
                return true
            }
        } else {
            OKVRW.getRW("common").apply {
                putLong("auto_update_state_time", currentTime)
            }
        }
        return false
    }

    override fun getEventName(): String {
        return "auto_update_switch_rensalia"
    }

    override fun getCategory(): String {
        return "upd"
    }

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["state"] = if (switchOn) "1" else "0"
        return params
    }
}
