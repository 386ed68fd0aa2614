/*
 * Exposes the current heavy-units update config, which may be null.
 */
package com.oplus.aiunit.update

import com.oplus.rensalia.configuration.data.HeavyUnitsUpdateConfig

interface IHeavyUnitsUpdateConfigProvider {
    val heavyUnitsUpdateConfig: HeavyUnitsUpdateConfig?
}
