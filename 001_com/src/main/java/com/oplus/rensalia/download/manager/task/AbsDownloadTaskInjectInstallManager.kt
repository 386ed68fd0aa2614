/*
 * Open base class that holds an InstallManager, which Koin resolves lazily.
 */
package com.oplus.rensalia.download.manager.task

import rensalia.orange.api.InstallManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal open class AbsDownloadTaskInjectInstallManager : KoinComponent {
	/**
	 * Resolved from Koin on first access, not at construction.
	 */
	private val installManager: InstallManager by inject()
}
