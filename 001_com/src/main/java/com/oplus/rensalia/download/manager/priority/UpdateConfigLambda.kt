/*
 * Reads the UnitUpdateConfig from CommonUnitStore with the slice's context on every invoke.
 * Nothing is cached here.
 */
package com.oplus.rensalia.download.manager.priority

import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.store.UnitUpdateConfig

internal class UpdateConfigLambda(private val slice: AbsPriorityDownloadSlice) : Function0<UnitUpdateConfig> {
	override fun invoke(): UnitUpdateConfig {
		return CommonUnitStore.getUpdateConfig(slice.context)
	}
}
