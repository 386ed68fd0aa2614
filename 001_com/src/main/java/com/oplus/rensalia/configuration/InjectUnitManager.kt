/*
 * Resolves the IUnitManager from Koin per call, through the injecting component's scope or else
 * the root scope.
 */
package com.oplus.rensalia.configuration

import app.unit.schedule.IUnitManager
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * UnitManager injection
 */
class InjectUnitManager(val thisInject : KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> Any? {

    @OptIn(org.koin.core.annotation.KoinInternalApi::class)
    override fun invoke(): Any? {
       // When no IUnitManager definition matches the qualifier, Koin's get throws instead of
       // returning null.
       return (
           if( thisInject is KoinScopeComponent ) {
                thisInject.scope
            }
            else {
                thisInject.getKoin().scopeRegistry.rootScope
            }
        ).get<Any?>(IUnitManager::class, qualifier, parameters)
    }
}
