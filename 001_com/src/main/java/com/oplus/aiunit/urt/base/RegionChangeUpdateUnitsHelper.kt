package com.oplus.aiunit.urt.base

import com.oplus.aiunit.configuration.IUnitConfigManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.unit.schedule.UnitManager2

/**
 * Both dependencies are resolved lazily from Koin on first access, not at construction.
 */
class RegionChangeUpdateUnitsHelper : KoinComponent {

    val configManager by inject<IUnitConfigManager>()
    private val updateUnitsRepository: UnitManager2 by inject()

    companion object
}
