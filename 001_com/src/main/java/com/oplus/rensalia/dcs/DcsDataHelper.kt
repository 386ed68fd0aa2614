/*
 * Factory functions that each return a newly constructed, default-valued record of one event kind
 * through its no-argument constructor. Every call gives a separate object, so one caller filling
 * its fields does not affect another.
 */
package com.oplus.rensalia.dcs

import com.oplus.rensalia.dcs.data.FWInit
import com.oplus.rensalia.dcs.data.UnitLoad
import com.oplus.rensalia.dcs.data.UnitMemory
import com.oplus.rensalia.dcs.data.UnitPower
import com.oplus.rensalia.dcs.data.UnitProcHigh
import com.oplus.rensalia.dcs.data.UnitThermal

object DcsDataHelper {

    const val TAG = "DcsDataHelper"

    fun defaultFWInit(): FWInit {
        return FWInit()
    }

    fun defaultUnitLoad(): UnitLoad {
        return UnitLoad()
    }

    fun defaultUnitProcHigh(): UnitProcHigh {
        return UnitProcHigh()
    }

    fun defaultUnitMemory(): UnitMemory {
        return UnitMemory()
    }

    fun defaultUnitPower(): UnitPower {
        return UnitPower()
    }

    fun defaultUnitThermal(): UnitThermal {
        return UnitThermal()
    }
}
