/*
 * Caches one store per name for an engine, creating each store through createRW on its first
 * request.
 */
package com.oplus.okvrw.base

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

internal abstract class RWCache<T : KeyValueStore>(val context: Context) {

    private val rwByName: ConcurrentHashMap<String, T> = ConcurrentHashMap()

    abstract val isAvailable: Boolean

    fun getOrCreate(name: String, settings: KVSettings): T? {
        var rw = rwByName[name]
        if (rw == null) {
            // The lock is taken only on a miss, and the lookup is repeated inside it, so two
            // threads asking for the same new name get one store. A null from createRW is not
            // cached, so the next call tries to create the store again.
            synchronized(rwByName) {
                rw = rwByName[name] ?: createRW(name, settings)
                rw?.let { rwByName[name] = it }
            }
        }
        return rw
    }

    abstract fun createRW(name: String, settings: KVSettings): T?
}
