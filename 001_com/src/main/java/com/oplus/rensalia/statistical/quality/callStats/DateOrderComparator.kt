/*
 * Orders DailyAggregate records by their date, earliest first; CallStatRepository uses it to sort
 * each id and version group.
 */
package com.oplus.rensalia.statistical.quality.callStats

import kotlin.comparisons.compareValues

class DateOrderComparator: Comparator<DailyAggregate> {
    override fun compare(a: DailyAggregate, b: DailyAggregate): Int = compareValues(a.date, b.date)
}
