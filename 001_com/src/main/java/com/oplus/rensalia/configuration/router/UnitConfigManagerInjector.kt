package com.oplus.rensalia.configuration.router

import com.oplus.aiunit.configuration.IUnitConfigManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition

class UnitConfigManagerInjector(
    val injector: KoinComponent,
    val qualifier: v9.a_2?,
    val parameters: ParametersDefinition?
) : () -> IUnitConfigManager {
    override fun invoke(): IUnitConfigManager {
        // A scoped component resolves from its own scope; any other component falls back to the
        // Koin root scope.
        val scope = if(injector is KoinScopeComponent){
            injector.scope
        }else{
            injector.getKoin().scopeRegistry.rootScope
        }
        return scope.b(parameters,IUnitConfigManager::class,qualifier)
    }
}
