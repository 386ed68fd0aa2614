/*
 * Resolves TrackDataSink through Koin on every invoke. A KoinScopeComponent supplies its own
 * scope, and any other component goes through getKoin(); qualifier and parameters are passed
 * through.
 */
package com.oplus.rensalia.download.manager.priority

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import tracking.TrackDataSink
import keys.a_2

class TrackDataSinkInjectLambda(private val thisInject: KoinComponent, private val qualifier: a_2, private val parameters: Function0<*>?) : Function0<TrackDataSink> {
	override fun invoke(): TrackDataSink {
		val scope = when (thisInject) {
			is KoinScopeComponent -> thisInject.b()
			else -> thisInject.getKoin().a.d
		}
		return scope.b(parameters, TrackDataSink::class, qualifier)
	}
}
