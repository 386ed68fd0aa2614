/*
 * Wires unit configuration into app start: onAppCreate subscribes the injected updater and config
 * manager to the event scheduler, adds the updater and a new UnitConfigProcessor to AIDelegate,
 * then initializes both managers. Each collaborator is resolved lazily by Koin on its first use
 * inside onAppCreate.
 */
package com.oplus.rensalia.configuration.module

import android.app.Application
import com.oplus.rensalia.base.AppModule
import com.oplus.aiunit.configuration.UnitConfigManager
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.aiunit.update.ConfigManager
import com.oplus.aiunit.update.ConfigUpdateManager
import com.oplus.rensalia.update.UnitConfigUpdater
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Unit configuration application module
 */
class ConfigModuleApplication : AppModule, KoinComponent {
    companion object {
        const val TAG = "ConfigModuleApplication"
    }

    private val unitConfigUpdater: UnitConfigUpdater by inject()
    private val unitConfigManager: UnitConfigManager by inject()
    private val monitorManager: EventScheduler by inject()
    private val configUpdateManager: ConfigUpdateManager by inject()
    private val configManager: ConfigManager by inject()

    override fun onAppCreate(application: Application) {
        monitorManager.registerSubscriber(unitConfigUpdater)
        AIDelegate.addProcessor(unitConfigUpdater)
        monitorManager.registerSubscriber(configManager)
        // A new processor is built on each call, and it injects its own IUnitConfigManager instead
        // of receiving this module's unitConfigManager.
        AIDelegate.addProcessor(UnitConfigProcessor())
        unitConfigManager.init()
        configUpdateManager.init()
    }

    override val priority: Int
        get() = 1000
}
