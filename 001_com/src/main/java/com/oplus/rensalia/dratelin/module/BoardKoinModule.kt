/*
 * Registers the board's Koin singletons in one module returned by collectModules: the system state
 * board, the event scheduler, ten event publishers and the module application. Koin resolves each
 * publisher's constructor argument from the loaded modules, and every publisher is also bound as
 * EventPublisher so the whole set can be fetched together.
 */
package com.oplus.rensalia.dratelin.module

import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.rensalia.dratelin.AISysMonitorManager
import com.oplus.rensalia.dratelin.EventPublisher
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.SystemStateBoard
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.rensalia.dratelin.publisher.AppSwitchPublisher
import com.oplus.rensalia.dratelin.publisher.BatteryPublisher
import com.oplus.rensalia.dratelin.publisher.DozeModePublisher
import com.oplus.rensalia.dratelin.publisher.GameModePublisher
import com.oplus.rensalia.dratelin.publisher.MemoryPublisher
import com.oplus.rensalia.dratelin.publisher.NetworkPublisher
import com.oplus.rensalia.dratelin.publisher.OSensePublisher
import com.oplus.rensalia.dratelin.publisher.ScreenPublisher
import com.oplus.rensalia.dratelin.publisher.SleepStatePublisher
import com.oplus.rensalia.dratelin.publisher.TemperaturePublisher
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

class BoardKoinModule : KoinModule, KoinComponent {

    override fun getProcessType(): ProcessType = ProcessType.ALL

    override fun getBuildType(): BuildMode = BuildMode.RELEASE

    override fun collectModules(): List<Module> {
        return listOf(
            module {
                // The bind makes the same SystemStateBoard instance answer lookups for both
                // SystemStateBoard and SystemStateProvider.
                single { SystemStateBoard(get()) } bind SystemStateProvider::class
                // Declared with the EventScheduler type only, so the instance is reached through
                // that interface rather than by asking for AISysMonitorManager.
                single<EventScheduler> { AISysMonitorManager() }

                // publisher
                single { MemoryPublisher(get()) } bind EventPublisher::class
                // All ten publishers share the EventPublisher binding, so getAll<EventPublisher>()
                // collects every one of them, while each stays fetchable by its concrete type.
                single { AppSwitchPublisher(get()) } bind EventPublisher::class
                single { GameModePublisher(get()) } bind EventPublisher::class
                single { BatteryPublisher(get()) } bind EventPublisher::class
                single { NetworkPublisher(get()) } bind EventPublisher::class
                single { ScreenPublisher(get()) } bind EventPublisher::class
                single { SleepStatePublisher(get()) } bind EventPublisher::class
                single { TemperaturePublisher(get()) } bind EventPublisher::class
                single { DozeModePublisher(get()) } bind EventPublisher::class
                single { OSensePublisher(get()) } bind EventPublisher::class

                // application
                single { BoardModuleApplication() } bind AppModule::class
            }
        )
    }
}
