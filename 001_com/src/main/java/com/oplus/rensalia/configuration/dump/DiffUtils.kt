/*
 * Formats configuration diffs: one function prints a stored diff map, and the other turns two
 * string sets into removed and added text.
 */
package com.oplus.rensalia.configuration.dump

import com.oplus.rensalia.base.utils.IndentingPrintWriter

fun Map<String, List<String>>.dump(writer: IndentingPrintWriter) {
    val customDigit = this[""]
    writer.println("${customDigit?.get(0)}")
    this.forEach { (type, value) ->
        if (type.isNotEmpty()) {
            // Every value must hold at least two elements, with the old value at index 0 and the
            // new one at index 1.
            writer.println("$type${value[0]} -> ${value[1]} )")
        }
    }
}

fun toFormattedDiffSet(old: Set<String>?, set: Set<String>?): Pair<String, String>? {
    if (old == null && set == null) {
        return null
    }
    if (old == null) {
        return Pair("", "++$set")
    }
    if (set == null) {
        return Pair("--$old", "")
    }
    if (old == set) {
        return null
    }
    // For old {a, b} and new {b, c}, removed is [a] and added is [c], giving ("--[a]", "++[c]").
    val removed = old - set
    val added = set - old
    return Pair("--$removed", "++$added")
}
