/*
 * Holds the day's total frequency and duration for one unit id and version.
 */
package com.oplus.rensalia.statistical.quality.callStats

import java.time.LocalDate

data class DailyAggregate(
    val id: Int,
    val version: Int,
    val date: LocalDate,
    val totalFrequency: Long,
    val totalDuration: Long
)
