/*
 * Every invocation builds a fresh LegacyRouter, so no instance is shared through this provider.
 */
package com.oplus.rensalia.configuration.router

import com.oplus.rensalia.configuration.router.legacy.LegacyRouter

/**
 * Create [LegacyRouter]
 */
class LegacyRouterProvider : () -> LegacyRouter {
    override operator fun invoke(): LegacyRouter {
        return LegacyRouter()
    }
}
