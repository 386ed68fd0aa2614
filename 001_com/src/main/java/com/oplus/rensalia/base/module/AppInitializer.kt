/*
 * Runs early app setup as an AppModule. On attach it reads two system properties to set the log
 * dev mode, registers the log switch observer once, and then initializes AILog and OKVRW. On
 * create it initializes SettingsDataStore. AILog.init has to come after setDevMode because it is
 * passed LogUtil.devMode.
 */
package com.oplus.rensalia.base.module

import android.app.Application
import android.content.Context
import android.provider.Settings
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.compat.SettingsDataStore
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.core.utils.AILog
import com.oplus.okvrw.OKVRW

class AppInitializer : AppModule {

    override fun onAppAttach(base: Context, application: Application) {
        val applicationContext = (application as? Application) ?: application.applicationContext
        SystemPropertiesCompat.get("persist.sys.assert.panic", "false").also { qeOffPanic ->
            SystemPropertiesCompat.get("persist.sys.assert.enable", "false").also { qeOffMtk ->
                val debug = false
                LogUtil.verbose(
                    "LogUtil",
                    "init qeOff: $qeOffPanic, qeOffMtk: $qeOffMtk, debug: $debug",
                )
                // Either property equal to "true", in any letter case, turns dev mode on. Any
                // other value, including the "false" default, leaves it off.
                val qeOffFlag = ("true".equals(qeOffPanic, ignoreCase = true) ||
                        "true".equals(qeOffMtk, ignoreCase = true))
                LogUtil.setDevMode(qeOffFlag || debug)
            }
        }
        // 日志开关观察者只注册一次
        if (LogUtil.isLogSwitchObserverRegistered) {
            LogUtil.verbose("LogUtil", "registerLogSwitchObserver() has been registered.")
        } else {
            // The flag is set before registering, so a repeated attach takes the branch above and
            // no second observer is added.
            LogUtil.isLogSwitchObserverRegistered = true
            // Watches the log_switch_type system setting and, since notifyForDescendants is true,
            // its descendant URIs, sending changes to LogUtil.logSwitchObserver.
            application.contentResolver.registerContentObserver(
                Settings.System.getUriFor("log_switch_type"),
                true,
                LogUtil.logSwitchObserver,
            )
            LogUtil.verbose("LogUtil", "registerLogSwitchObserver()")
        }
        AILog.init(application, LogUtil.devMode)
        OKVRW.init(application)
    }

    override fun onAppCreate(application: Application) {
        SettingsDataStore.initialize(application)
    }

    override val priority: Int
        get() = 999
}
