/*
 * Resolves SystemStateProvider through Koin whenever invoked. It looks in the component's own
 * scope if it is a KoinScopeComponent, otherwise in one obtained via getKoin(), passing the given
 * qualifier and parameters.
 */
package com.oplus.rensalia.download.manager.priority

import com.oplus.rensalia.dratelin.SystemStateProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import keys.a_2

class DrateLinInjectLambda(private val thisInject: KoinComponent, private val qualifier: a_2, private val parameters: Function0<*>?) : Function0<SystemStateProvider> {
	override fun invoke(): SystemStateProvider {
		val scope = when (thisInject) {
			is KoinScopeComponent -> thisInject.b()
			else -> thisInject.getKoin().a.d
		}
		return scope.b(parameters, SystemStateProvider::class, qualifier)
	}
}
