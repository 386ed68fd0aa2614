/*
 * Supplies the account module's Koin definitions for the main process in release builds: an
 * AccountModuleApplication singleton and an AccountLoginHelper singleton served as AccountService.
 */
package com.oplus.rensalia.account.module

import app.account.AccountService
import com.oplus.rensalia.account.AccountLoginHelper
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.IKoinModule
import com.oplus.rensalia.base.koin.ProcessType
import org.koin.core.component.KoinComponent
import org.koin.dsl.module
import org.koin.core.module.Module
import org.koin.dsl.bind

class AccountKoinModule : IKoinModule, KoinComponent {
    override fun getProcessType(): ProcessType = ProcessType.MAIN

    override fun getBuildType(): BuildMode = BuildMode.RELEASE

    override fun collectModules(): List<Module> {
        return listOf(
            module {
                // The bind lets this same single instance also be resolved by the AppModule type,
                // not only by its own class.
                single { AccountModuleApplication() } bind AppModule::class

                single<AccountService> { AccountLoginHelper() }
            }
        )
    }
}
