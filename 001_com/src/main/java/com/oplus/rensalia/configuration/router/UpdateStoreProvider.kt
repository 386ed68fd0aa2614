/*
 * Each invocation constructs a separate UpdateUnitStore; the object keeps no state between calls.
 */
package com.oplus.rensalia.configuration.router

import com.oplus.rensalia.configuration.data.remote.UpdateUnitStore

/**
 * Create [UpdateUnitStore]
 */
object UpdateStoreProvider : () -> UpdateUnitStore {
    override fun invoke(): UpdateUnitStore {
        return UpdateUnitStore();
    }
}
