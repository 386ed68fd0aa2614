package com.oplus.rensalia.base.koin

/**
 * The Koin module type that the application lists; the same type that [KoinModuleFactory] finds.
 */
typealias KoinModule = IKoinModule
