/*
 * Each call builds a new empty sorted set of (UpdateRecord, map) pairs ordered by the record's
 * timeStamp. The String argument is ignored.
 */
package com.oplus.rensalia.configuration.router

import com.oplus.rensalia.configuration.dump.UpdateRecord
import java.util.SortedSet

class ConfigChangeLogSetProvider:(String)->
SortedSet<Pair<UpdateRecord, Map<String, List<String>>>> {
    /**
     * A TreeSet treats pairs that compare equal as duplicates, so adding a record whose timeStamp
     * is already present is rejected.
     */
    override operator fun invoke(p1: String)
    = sortedSetOf(Comparator(::compareByTimeStamp))
    companion object{
        private fun compareTimeStamps(
            a: Pair<UpdateRecord, *>,
            b: Pair<UpdateRecord, *>
        ):Int{
            return a.first.timeStamp.compareTo(b.first.timeStamp)
        }
        // Ascending order, so timestamps 5 then 3 iterate as 3, 5.
        fun compareByTimeStamp(
            a: Pair<UpdateRecord, Map<String, List<String>>>,
            b: Pair<UpdateRecord, Map<String, List<String>>>
        ):Int{
            return compareTimeStamps(a,b)
        }
    }
}
