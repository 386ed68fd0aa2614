/*
 * On app creation, registers a unit subscriber with the event scheduler and adds the unit
 * processor to the delegate.
 */
package com.oplus.rensalia.urt.module

import android.app.Application
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.dratelin.EventScheduler
import org.koin.core.component.inject

class UnitModuleApplication : AppModule {

    /**
     * Resolved lazily on first access, which happens in onAppCreate.
     */
    private val drateLin by inject<EventScheduler>()

    override fun onAppCreate(application: Application) {
        drateLin.registerSubscriber(UnitSubscriber())

        AIDelegate.addProcessor(UnitProcessor())
    }

    companion object

}
