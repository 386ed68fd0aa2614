/*
 * Holds the download service's shared state: a concurrent map of connected clients keyed by
 * package name, a background HandlerThread whose looper runs a RequestHandler, and a Messenger
 * wrapping that handler that clients send requests to. Reading serverMessenger for the first time
 * creates the handler, which in turn starts the thread, in that order. The download manager and
 * unit config manager are injected lazily with synchronized initialization. The handler and
 * GroupDownloadListener both reach clients through this map, the latter via dispatchToGroup.
 */
package com.oplus.rensalia.download.service

import android.content.Context
import android.os.Bundle
import android.os.HandlerThread
import android.os.Messenger
import app.download.client.DownloadClient
import com.oplus.aiunit.configuration.IUnitConfigManager
import download.DownloadManagerService
import java.util.concurrent.ConcurrentHashMap
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class DownloadServiceController(val context: Context) : KoinComponent {

    /**
     * Keyed by package name; RequestHandler drops any message whose package has no entry here.
     */
    val clients = ConcurrentHashMap<String, DownloadClient>()

    private val dispatchThread: HandlerThread by lazy {
        HandlerThread("RensaLia_Download_Service").apply {
            this.start()
        }
    }

    private val serviceHandler: RequestHandler by lazy {
        RequestHandler(this, dispatchThread.looper)
    }

    val serverMessenger: Messenger by lazy {
        Messenger(serviceHandler)
    }

    internal val downloadManagerService: DownloadManagerService by inject(
        mode = LazyThreadSafetyMode.SYNCHRONIZED
    )

    internal val unitConfigManager: IUnitConfigManager by inject(
        mode = LazyThreadSafetyMode.SYNCHRONIZED
    )

    companion object {
        // Group name falls back from the group key to the scene name, then the unit name;
        // the second value is 1 when a unit name is present, else 0.
        fun parseGroup(bundle: Bundle): Pair<String, Int> {
            // Example: with the group key empty, scene name "S" and unit name "U", the result is
            // ("S", 1); with only scene name "S", it is ("S", 0).
            var groupName = bundle.getString("ai::key::download::group_name", "")
            if (groupName.isEmpty()) {
                groupName = bundle.getString("package::scene_name", "")
                if (groupName.isEmpty()) {
                    groupName = bundle.getString("package::unit_name", "")
                }
            }
            val featureId = bundle.getString("package::unit_name", "")
            val engineName = featureId.isEmpty().not()
            return groupName to if (engineName) {
                1
            } else {
                0
            }
        }
    }

    // Runs the block for every client that has a request registered for the group.
    fun dispatchToGroup(
        groupName: String,
        block: (client: DownloadClient) -> Unit
    ) {
        // Iterating a ConcurrentHashMap does not throw if clients are added or removed while the
        // loop runs.
        clients.forEach {
            if (it.value.callbacks[groupName] != null) {
                block(it.value)
            }
        }
    }
}
