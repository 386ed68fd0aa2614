/*
 * Observes a content change, re-reads the two assert system properties and turns log dev mode on
 * when either equals "true" ignoring case, otherwise off.
 */
package com.oplus.rensalia.base.utils

import android.database.ContentObserver
import android.os.Handler
import com.oplus.rensalia.base.compat.SystemPropertiesCompat

class LogSwitchObserver(handler: Handler?) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        val panic = SystemPropertiesCompat.get("persist.sys.assert.panic", "false")
        val enable = SystemPropertiesCompat.get("persist.sys.assert.enable", "false")
        LogUtil.info("LogUtil", "registerLogSwitchObserver() onChange :$selfChange ," +
                "$panic ," +
                "$enable")
        LogUtil.setDevMode("true".equals(panic, ignoreCase = true) || "true".equals(enable, ignoreCase = true))
    }

}
