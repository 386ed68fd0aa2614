package com.oplus.rensalia.download.manager.priority

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import app.unit.schedule.IUnitManager
import keys.a_2

/**
 * Resolves IUnitManager on each invoke. A scope component supplies its own scope, and others use
 * their Koin instance.
 */
class UnitManagerInjectLambda(private val thisInject: KoinComponent, private val qualifier: a_2, private val parameters: Function0<*>?) : Function0<IUnitManager> {
	override fun invoke(): IUnitManager {
		val scope = when (thisInject) {
			is KoinScopeComponent -> thisInject.b()
			else -> thisInject.getKoin().a.d
		}
		return scope.b(parameters, IUnitManager::class, qualifier)
	}
}
