/*
 * Fetches a LocalUnitStore from Koin on every call, resolving in the component's scope when it has
 * one.
 */
package com.oplus.rensalia.configuration.router

import com.oplus.rensalia.configuration.data.local.LocalUnitStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition

class LocalUnitStoreInjector(
    val injector: KoinComponent,
    val qualifier: org.koin.core.qualifier.Qualifier?,
    val parameters: ParametersDefinition?
) : () -> LocalUnitStore {
    @OptIn(org.koin.core.annotation.KoinInternalApi::class)
    override fun invoke(): LocalUnitStore {
        // Components without their own scope read from the registry's root scope, which needs the
        // internal-API opt-in above.
        val scope = if(injector is KoinScopeComponent){
            injector.scope
        }else{
            injector.getKoin().scopeRegistry.rootScope
        }
        return scope.get(LocalUnitStore::class, qualifier, parameters)
    }
}
