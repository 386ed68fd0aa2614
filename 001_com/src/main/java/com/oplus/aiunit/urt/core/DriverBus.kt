/*
 * Creates the plugin and engine drivers on first access. Each is built on the shared installer and
 * registered with it as a status manager, under "Plugin" or "Engine".
 */
package com.oplus.aiunit.urt.core

import com.oplus.aiunit.urt.base.UnitInstaller
import com.oplus.aiunit.urt.engine.EngineDriver
import com.oplus.aiunit.urt.plugin.PluginDriver

class DriverBus(
    private val installer: UnitInstaller
) {
    /**
     * Registration happens inside the lazy initializer, so a driver that is never read is never
     * registered.
     */
    val pluginDriver: PluginDriver by lazy {
        val pluginDriver = PluginDriver(installer)
        installer.addStatusManager("Plugin", pluginDriver)
        pluginDriver
    }

    val engineDriver: EngineDriver by lazy {
        val engineDriver = EngineDriver(installer)
        installer.addStatusManager("Engine", engineDriver)
        engineDriver
    }

    companion object {
    }
}
