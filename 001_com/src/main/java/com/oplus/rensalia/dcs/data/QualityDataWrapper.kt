/*
 * Groups a power, a memory and a thermal record for one date and package, and copies both values
 * into each record when the wrapper is built.
 */
package com.oplus.rensalia.dcs.data

data class QualityDataWrapper(val date: String, val pkg: String) {
    val power = UnitPower().apply {
        this.date = this@QualityDataWrapper.date
        this.callPackageName = pkg
    }
    val memory = UnitMemory().apply {
        this.date = this@QualityDataWrapper.date
        this.callPackageName = pkg
    }
    val thermal = UnitThermal().apply {
        this.date = this@QualityDataWrapper.date
        this.callPackageName = pkg
    }
}
