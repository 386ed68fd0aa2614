/*
 * Immutable value holder for a unit's id, name and two version numbers, with preload false unless
 * given.
 */
package com.oplus.rensalia.configuration.data

data class UnitQueryConfig(
    val publishVersion: Long,
    val unitId: Int,
    val unitName: String,
    val unitVersion: Long,
    val preload: Boolean = false
)
