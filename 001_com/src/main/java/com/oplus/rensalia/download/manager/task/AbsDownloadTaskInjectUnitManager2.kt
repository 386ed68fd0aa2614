package com.oplus.rensalia.download.manager.task

import app.unit.schedule.UnitManager2
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal open class AbsDownloadTaskInjectUnitManager2 : KoinComponent {
	/**
	 * Koin must be started before this is first read, or resolution fails.
	 */
	private val unitManager2: UnitManager2 by inject()
}
