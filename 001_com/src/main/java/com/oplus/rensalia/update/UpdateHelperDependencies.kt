/*
 * Bundles the context, stores, router, event list and two schedulers that update work relies on
 * into one immutable value. As a data class, it compares and copies by all seven properties.
 */
package com.oplus.rensalia.update

import android.content.Context
import com.oplus.rensalia.configuration.data.local.LocalUnitStore
import com.oplus.rensalia.configuration.data.remote.UpdateUnitStore
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.rensalia.dratelin.EventScheduler
import download.UnitScheduler
import dratelin.event.UpdateEvent

data class UpdateHelperDependencies(
    val context: Context,
    val unitRouter: UnitRouter,
    val updateStore: UpdateUnitStore,
    val localStore: LocalUnitStore,
    val eventList: List<UpdateEvent>,
    val downloadManager: UnitScheduler,
    val monitorManager: EventScheduler
)
