/*
 * Holds the highest daily frequency and highest daily duration, each with its date, for one unit
 * id and version over a window.
 */
package com.oplus.rensalia.statistical.quality.callStats

import java.time.LocalDate

data class DailyCallStatMax(
    val id: Int,
    val version: Int,
    val window: Int,
    val maxFreqDate: LocalDate,
    val maxFrequency: Long,
    val maxDurDate: LocalDate,
    val maxDuration: Long,
)
