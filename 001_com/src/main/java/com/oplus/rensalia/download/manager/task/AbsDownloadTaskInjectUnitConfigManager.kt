/*
 * Open base class that holds an IUnitConfigManager, which Koin resolves lazily.
 */
package com.oplus.rensalia.download.manager.task

import com.oplus.aiunit.configuration.IUnitConfigManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal open class AbsDownloadTaskInjectUnitConfigManager : KoinComponent {
	/**
	 * Koin looks this up on first read and fails if no definition is registered.
	 */
	private val unitConfigManager: IUnitConfigManager by inject()
}
