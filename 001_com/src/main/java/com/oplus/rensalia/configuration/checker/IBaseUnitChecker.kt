/*
 * Contract to initialise, test whether a UnitConfig is the base unit, and report whether the base
 * unit is missing.
 */
package com.oplus.rensalia.configuration.checker

import com.oplus.aiunit.configuration.data.base.UnitConfig

interface IBaseUnitChecker {

    fun init()

    fun isBaseUnit(config: UnitConfig): Boolean

    fun isBaseUnitMissing(): Boolean
}
