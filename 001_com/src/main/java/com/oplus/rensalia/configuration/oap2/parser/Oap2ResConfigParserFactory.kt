/*
 * Picks the ResConfig parser for a unit type string: OAP and OAA each get one lazily built, shared
 * instance, and any other type gets null.
 */
package com.oplus.rensalia.configuration.oap2.parser

import com.oplus.rensalia.configuration.data.UnitType

object Oap2ResConfigParserFactory {
    private val oapParser: IOap2ResConfigParser by lazy { OapResConfigParser() }
    private val oaaParser: IOap2ResConfigParser by lazy { OaaResConfigParser() }

    fun getOap2ResConfigParser(unitType: String): IOap2ResConfigParser? =
        when {
            UnitType.isOap(unitType) -> oapParser
            UnitType.isOaa(unitType) -> oaaParser
            else -> null
        }
}
