/*
 * Open base class that holds a DownloadEngine, which Koin resolves lazily.
 */
package com.oplus.rensalia.download.manager.task

import com.oplus.rensalia.download.engine.DownloadEngine
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal open class AbsDownloadTaskInjectDownloadEngine : KoinComponent {
	/**
	 * Koin looks this up on first read, so Koin must be started by then.
	 */
	private val downloadEngine: DownloadEngine by inject()
}
