/*
 * Holds nullable moving-average frequency and duration values at three window sizes for one unit
 * id and version.
 */
package com.oplus.rensalia.statistical.quality.callStats

data class MovingAverageResult(
    val id: Int,
    val version: Int,
    val ma3Frequency: Long?,
    val ma3Duration: Long?,
    val ma7Frequency: Long?,
    val ma7Duration: Long?,
    val ma14Frequency: Long?,
    val ma14Duration: Long?
)
