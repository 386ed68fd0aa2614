/*
 * Picks the unit-config parser for a unit type; only OAP has one, built lazily once, and others
 * get null.
 */
package com.oplus.rensalia.configuration.oap2.parser

import com.oplus.rensalia.configuration.data.UnitType

object Oap2UnitConfigParserFactory {
    private val oapParser: IOap2UnitConfigParser by lazy { OapUnitConfigParser() }

    fun getOap2UnitConfigParser(unitType: String): IOap2UnitConfigParser? =
        when {
            UnitType.isOap(unitType) -> oapParser
            else -> null
        }
}
