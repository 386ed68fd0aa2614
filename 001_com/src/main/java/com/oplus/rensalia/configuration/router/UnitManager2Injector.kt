package com.oplus.rensalia.configuration.router

import app.unit.schedule.UnitManager2
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition

class UnitManager2Injector(
    val injector: KoinComponent,
    val qualifier: v9.a_2?,
    val parameters: ParametersDefinition?
) : () -> UnitManager2 {
    override fun invoke(): UnitManager2 {
        // Scoped components use their own scope; other components fall back to the shared Koin
        // root scope.
        val scope = if(injector is KoinScopeComponent){
            injector.scope
        }else{
            injector.getKoin().scopeRegistry.rootScope
        }
        return scope.b(parameters,UnitManager2::class, qualifier)
    }
}
