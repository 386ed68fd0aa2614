/*
 * Wraps the given Context in a new UnitRouter on every call.
 */
package com.oplus.rensalia.configuration.router

import android.content.Context

/**
 * Create [UnitRouter]
 */
object UnitRouterFactory : (Context) -> UnitRouter {
    override fun invoke(p1: Context): UnitRouter {
        return UnitRouter(p1)
    }
}
