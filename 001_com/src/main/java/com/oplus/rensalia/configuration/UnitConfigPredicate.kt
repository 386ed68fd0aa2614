package com.oplus.rensalia.configuration

import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.aiunit.configuration.data.base.UnitConfig

/**
 * Convert filtering conditions on install configs to a filter on unit configs
 */

internal class UnitConfigPredicate(val predicate:(config:IUnitInstallConfig)->Boolean): (UnitConfig) ->Boolean {

    override fun invoke(config: UnitConfig): Boolean {
        // Every call converts the unit config, so the predicate only sees install-config fields.
        return predicate(config.toInstallConfig())
    }
}
