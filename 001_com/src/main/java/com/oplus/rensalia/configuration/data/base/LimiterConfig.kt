package com.oplus.rensalia.configuration.data.base

import androidx.annotation.Keep

/**
 * Conditions under which the capability limiter restricts AI capabilities.
 */
@Keep
data class LimiterConfig(
    val batteryConfig: BatteryConfig = BatteryConfig(),
    val gamingConfig: GamingConfig = GamingConfig(),
    val networkConfig: NetworkConfig = NetworkConfig(),
    val legalAppConfig: LegalAppConfig = LegalAppConfig(),
    val memoryConfig: MemoryConfig = MemoryConfig(),
    val powerConfig: PowerConfig = PowerConfig(),
    val temperatureConfig: TemperatureConfig = TemperatureConfig()
) {

    /**
     * Configuration of batterytype.
     */
    @Keep
    data class BatteryConfig(
        val enable: Boolean = false,
        val minValue: Float = 0f,
        val minChargeValue: Float = 0f
    )

    /**
     * Configuration of gamingtype.
     */
    @Keep
    data class GamingConfig(
        val notAllowedWhenGaming: Boolean = false
    )

    /**
     * Configuration of networktype.
     */
    @Keep
    data class NetworkConfig(
        val needInternet: Boolean = false
    )

    /**
     * Configuration of legalapptype.
     */
    @Keep
    data class LegalAppConfig(
        val enable: Boolean = false,
        val blackList: List<String> = listOf()
    )

    /**
     * Configuration of memorytype.
     */
    @Keep
    data class MemoryConfig(
        val enable: Boolean = false,
        val availLoadMem: Float = 0f,
        val availProcMem: Float = 0f,
        val maxMem: Float = 0f,
        val availableMemoryProportion: Float = 0.8f
    )

    /**
     * Configuration of powertype.
     */
    @Keep
    data class PowerConfig(
        val enable: Boolean = false,
        val saveModel: Int = 0
    )

    /**
     * Configuration of temperaturetype.
     */
    @Keep
    data class TemperatureConfig(
        val enable: Boolean = false,
        val maxValue: Float = 0f
    )
}
