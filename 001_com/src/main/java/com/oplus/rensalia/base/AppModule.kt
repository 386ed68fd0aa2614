/*
 * Defines startup hooks for Koin-registered modules; those with a lower priority (default 1000)
 * run earlier in both phases.
 */
package com.oplus.rensalia.base

import android.app.Application
import android.content.Context
import org.koin.core.component.KoinComponent

interface AppModule: KoinComponent {
    companion object

    val priority: Int
        get() = 1000

    fun onAppAttach(base : Context, application: Application) {}

    fun onAppCreate(application: Application) {}
}
