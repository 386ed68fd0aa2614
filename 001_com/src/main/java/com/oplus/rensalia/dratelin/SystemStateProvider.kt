/*
 * Contract for reading device state and for the availability checks that gate work on battery,
 * charging, temperature, screen, memory, system load and power save. SystemStateBoard is its
 * implementation.
 */
package com.oplus.rensalia.dratelin

import com.oplus.rensalia.configuration.data.Battery
import com.oplus.rensalia.configuration.data.Charging
import com.oplus.rensalia.configuration.data.Game
import com.oplus.rensalia.configuration.data.Memory
import com.oplus.aiunit.configuration.data.OverloadApp
import com.oplus.aiunit.configuration.data.Power
import com.oplus.rensalia.configuration.data.Screen
import com.oplus.rensalia.configuration.data.Temperature
import app.event.SleepStateData

interface SystemStateProvider {
    /**
     * @return
     * first : isCharging
     * second : current power
     */
    fun getBatteryState(): Pair<Boolean, Float>

    fun isNetworkAvailable(): Boolean

    fun isBatteryAvailable(config: Battery?): Boolean

    fun isTemperatureAvailable(config: Temperature?): Boolean

    /**
     * Unlike getTemperatureImmediately, this may answer from a cached reading.
     */
    fun getTemperature(): Float?

    fun isScreenAvailable(config: Screen?): Boolean

    /**
     * stage selects the memory threshold; in SystemStateBoard only STAGE_PROCESSOR picks
     * availProcMem.
     */
    fun isMemoryAvailable(config: Memory?, stage: Int): Boolean

    fun isSystemLoadAvailable(overload: OverloadApp?, game: Game?): Boolean

    fun getProcessMemory(): Long

    fun getAvailableMemory(): Long

    fun getForegroundApp(): String?

    fun getGameMode(): Pair<Boolean, String?>

    /**
     * Without a cached event, SystemStateBoard returns 0 for none, 1 for wifi and 2 for mobile.
     */
    fun getNetworkType(): Int

    /**
     * Declared nullable here, though SystemStateBoard always returns a value.
     */
    fun getSleepState(): SleepStateData?

    fun getTemperatureImmediately(): Float?

    fun isChargingAvailable(config: Charging?): Boolean

    fun isPowerSaveAvailable(config: Power?): Boolean
}
