/*
 * Returns an IUnitManager resolved from Koin every time it is called, forwarding the stored
 * qualifier and parameters.
 */
package com.oplus.rensalia.configuration.router

import app.unit.schedule.IUnitManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition

class UnitManagerInjector(
    val injector: KoinComponent,
    val qualifier: org.koin.core.qualifier.Qualifier?,
    val parameters: ParametersDefinition?
) : () -> IUnitManager {
    @OptIn(org.koin.core.annotation.KoinInternalApi::class)
    override fun invoke(): IUnitManager {
        // A scoped component resolves in its own scope; any other falls back to the root scope.
        val scope = if(injector is KoinScopeComponent){
            injector.scope
        }else{
            injector.getKoin().scopeRegistry.rootScope
        }
        return scope.get(IUnitManager::class, qualifier, parameters)
    }
}
