/*
 * Registers the scheduling feature's singletons with Koin as one module, so each entry is created
 * once, when first requested, and then shared. Three controllers take the looper of the shared
 * schedule handler thread, so their work runs on that single thread, and two entries are also
 * bound to interface types.
 */
package com.oplus.rensalia.schedule.module

import org.koin.dsl.module
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.rensalia.base.thread.AIScheduleHandlerThread
import com.oplus.aiunit.schedule.SchedulerController
import com.oplus.aiunit.schedule.TaskScheduler
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.aiunit.schedule.TaskStatusListener
import com.oplus.aiunit.schedule.UnitScheduleManager
import com.oplus.rensalia.schedule.client.ClientManager
import com.oplus.aiunit.schedule.data.RunningTaskController
import com.oplus.aiunit.schedule.data.data.TaskManager
import com.oplus.rensalia.schedule.quota.QuotaControlManager
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import com.oplus.aiunit.schedule.runtime.AIRuntimeProxy
import com.oplus.rensalia.schedule.runtime.UnitStateManager
import org.koin.core.module.Module
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.dsl.module
import org.koin.dsl.bind

class ScheduleKoinModule : KoinModule, KoinComponent {
    override fun collectModules(): List<Module> {
        return listOf(
            module {
                single { ScheduleModuleApplication() } bind AppModule::class
                // Registered under the interface type, so lookups must ask for TaskScheduler
                // rather than the concrete class.
                single<TaskScheduler> { UnitScheduleManager() }
                single<TaskStateStore> { UnitStateManager() }
                // Singles are lazy, so the looper is read only when this controller is first
                // requested.
                single { SchedulerController(AIScheduleHandlerThread.getLooper()) }
                single { RunningTaskController(AIScheduleHandlerThread.getLooper()) }
                single { TaskManager() }
                single { AIRuntimeManager(AIScheduleHandlerThread.getLooper()) }
                single { AIRuntimeProxy() }
                // The constructor argument is resolved from this same graph when the manager is
                // first created.
                single { QuotaControlManager(get()) }
                // The extra binding makes a TaskStatusListener lookup return this same
                // ClientManager instance.
                single { ClientManager() } bind TaskStatusListener::class
                single { ProcessDozeMonitor(get()) }
            }
        )
    }

    override fun getKoin(): Koin {
        return super.getKoin()
    }

    override fun getBuildType(): BuildMode {
        return BuildMode.RELEASE
    }

    override fun getProcessType(): ProcessType {
        return ProcessType.ALL
    }
}
