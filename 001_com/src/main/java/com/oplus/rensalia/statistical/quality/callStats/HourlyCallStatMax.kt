/*
 * Holds the highest hourly frequency and highest hourly duration, each with its date and hour, for
 * one unit id and version over a window.
 */
package com.oplus.rensalia.statistical.quality.callStats

import java.time.LocalDate

data class HourlyCallStatMax(
    val id: Int,
    val version: Int,
    val window: Int,
    val maxFreqDate: LocalDate,
    val maxFreqHour: Int,
    val maxFrequency : Long,
    val maxDurDate: LocalDate,
    val maxDurHour: Int,
    val maxDuration: Long,
)
