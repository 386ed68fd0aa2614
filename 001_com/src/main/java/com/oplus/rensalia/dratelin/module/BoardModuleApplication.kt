/*
 * When the app is created, this registers a FreezeSubscriber and the Koin-injected
 * SystemStateBoard with the injected EventScheduler. It then schedules the board's report for two
 * seconds later.
 */
package com.oplus.rensalia.dratelin.module

import android.app.Application
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.SystemStateBoard
import com.oplus.rensalia.dratelin.subscriber.FreezeSubscriber
import com.oplus.nearx.track.internal.utils.CrashHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BoardModuleApplication : AppModule, KoinComponent {

    private val crashHandler by lazy { CrashHandler() }

    private val eventBus by inject<EventScheduler>()

    private val boardObserver by inject<SystemStateBoard>()

    override fun onAppCreate(application: Application) {
        //初始化event bus
        eventBus.registerSubscriber(FreezeSubscriber())
        eventBus.registerSubscriber(boardObserver)
        // This is posted only after both registrations, so the board is already subscribed when
        // its report runs 2000 ms later.
        eventBus.postDelayed({ boardObserver.outputReport() }, 2000L)
    }

    companion object
}
