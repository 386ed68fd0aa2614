/*
 * Thread-safe two-way lookup between new names and the sets of old names they cover. Lookups from
 * new to old read one entry, while lookups from old to new scan every entry.
 */
package com.oplus.rensalia.configuration.router.legacy

import java.util.concurrent.ConcurrentHashMap

/**
 * 新旧algo/unit的对照表
 * 整体是 {新1=[旧1{,旧2...}], 新2=[旧1...]...}
 */
internal class LegacyMap {
    /**
     * key：新
     * value：Set<旧1,旧2...>
     */
    private val map: ConcurrentHashMap<String, Set<String>> = ConcurrentHashMap()

    /**
     * Copies the values into a concurrent set, so later changes to the caller's set do not reach
     * the map. An existing key is replaced.
     */
    @Synchronized
    operator fun set(key: String, values: Set<String>) {
        map[key] = ConcurrentHashMap.newKeySet<String>().apply {
            addAll(values)
        }
    }

    fun getOld(key: String): Set<String>? {
        return map[key]
    }

    fun size() = map.size

    /**
     * Linear scan; an old name shared by several keys returns all of them, and an unknown name
     * returns an empty set.
     */
    fun getNew(old: String): Set<String> {
        return LinkedHashSet<String>().apply {
            map.forEach { (key, value) ->
                if (value.contains(old)) {
                    add(key)
                }
            }
        }
    }


    /**
     * Old names listed under several keys appear once.
     */
    fun allAllOlds() = map.values.flatten().toSet()

    fun clear() {
        map.clear()
    }

    fun getAllNews(): Set<String> {
        return map.keys.toSet()
    }

    fun forEach(action: (String, Set<String>) -> Unit) {
        for (entry in this.map) {
            action(entry.key, entry.value)
        }
    }

    fun decentToString(): String {
        return map.entries.joinToString(", ", prefix = "{", postfix = "}") {
            "${it.key}=${it.value}"
        }
    }

    /**
     * Equal when both hold the same keys mapped to equal sets.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LegacyMap) return false

        return map == other.map
    }

    override fun hashCode(): Int {
        return map.hashCode()
    }
}
