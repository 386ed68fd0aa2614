/*
 * Open base class that holds an IUnitManager, which Koin resolves lazily.
 */
package com.oplus.rensalia.download.manager.task

import app.unit.schedule.IUnitManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal open class AbsDownloadTaskInjectUnitManager : KoinComponent {
	/**
	 * Resolved from Koin on first access, not at construction.
	 */
	private val unitManager: IUnitManager by inject()
}
