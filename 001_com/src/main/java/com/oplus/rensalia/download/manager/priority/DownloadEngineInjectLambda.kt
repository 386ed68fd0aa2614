/*
 * Supplies a DownloadEngine from Koin on demand. Each invoke repeats the lookup: it uses the
 * component's own scope if it is a KoinScopeComponent and otherwise a scope reached through
 * getKoin(). The stored qualifier and parameters are applied.
 */
package com.oplus.rensalia.download.manager.priority

import com.oplus.rensalia.download.engine.DownloadEngine
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import keys.a_2

class DownloadEngineInjectLambda(private val thisInject: KoinComponent, private val qualifier: a_2, private val parameters: Function0<*>?) : Function0<DownloadEngine> {
	override fun invoke(): DownloadEngine {
		val scope = when (thisInject) {
			is KoinScopeComponent -> thisInject.b()
			else -> thisInject.getKoin().a.d
		}
		return scope.b(parameters, DownloadEngine::class, qualifier)
	}
}
