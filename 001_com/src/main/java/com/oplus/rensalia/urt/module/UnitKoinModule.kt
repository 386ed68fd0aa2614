/*
 * Registers Koin singletons for the unit runtime: the app startup hook, the unit manager, the
 * installer and the wrapper, for release builds in all process types. Each single builds its
 * object from one constructor argument resolved with get(), so that dependency must be bound in
 * some loaded module.
 */
package com.oplus.rensalia.urt.module

import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.rensalia.urt.base.OrangeUnitInstaller
import com.oplus.aiunit.urt.base.UnitInstaller
import com.oplus.aiunit.urt.core.OrangeWrapper
import com.oplus.aiunit.urt.core.UnitManager
import app.unit.schedule.IUnitManager
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

class UnitKoinModule : KoinModule, KoinComponent {

    override fun getBuildType(): BuildMode = BuildMode.RELEASE

    override fun getProcessType(): ProcessType = ProcessType.ALL

    override fun collectModules(): List<Module> {
        return listOf(
            module {
                // Bound to AppModule, so lookups by that interface get this same instance.
                single { UnitModuleApplication() } bind AppModule::class
                // One UnitManager instance serves injections of both UnitManager and IUnitManager.
                single {
                    UnitManager(get())
                } bind IUnitManager::class

                // Declared under the UnitInstaller type, so injections of UnitInstaller, as in
                // UnitProcessor, receive OrangeUnitInstaller.
                single<UnitInstaller> {
                    OrangeUnitInstaller(get())
                }

                single {
                    OrangeWrapper(get())
                }
            }
        )
    }
}
