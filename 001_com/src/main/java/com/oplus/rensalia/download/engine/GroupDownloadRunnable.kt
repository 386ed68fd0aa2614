/*
 * Starts a prepared download group when run from the engine's task handler. It first sets up
 * network monitoring for every network type its file tasks allow. It then offers the group to the
 * task manager, reports the start through the state dispatcher, and launches the impl's polling
 * loop if none is running.
 */
package com.oplus.rensalia.download.engine

import com.oplus.rensalia.base.thread.DownloadTaskThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.config.GroupDownloadTask
import com.oplus.rensalia.download.engine.data.InternetType
import com.oplus.rensalia.download.engine.network.NetworkTransportUtil
import com.oplus.rensalia.download.engine.network.SingleNetworkCallback
import kotlinx.coroutines.launch

internal class GroupDownloadRunnable(
    private val groupTask: GroupDownloadTask,
    private val impl: DownloadEngineManagerImpl
) : Runnable {
    private fun initInternet(impl: DownloadEngineManagerImpl) {
        val networkManager = impl.networkManager
        val internetTypes = arrayListOf<InternetType>()
        // Collects allowed types across all file tasks from a copy of the list, then drops
        // duplicates so each type is set up once.
        groupTask.copyFileTasks().forEach {
            internetTypes.addAll(it.allowedNetworks)
        }
        val distinctCustomTypes = internetTypes.distinct()
        LogUtil.debug("NetworkManager", "initInternet $distinctCustomTypes")
        val registry = networkManager.callbackRegistry
        synchronized(registry.callbacks) {
            distinctCustomTypes.forEach { type ->
                val callback =
                    registry.callbacks.getOrPut(type) {
                        SingleNetworkCallback(
                            registry.context,
                            type
                        )
                    }
                if (!callback.connected) {
                    callback.register()
                }
                synchronized(callback.listeners) {
                    // The network manager is added to each callback at most once, so starting
                    // further groups does not stack duplicate listeners.
                    if (!callback.listeners.contains(networkManager)) {
                        callback.listeners.add(networkManager)
                    }
                }
            }
        }
        // record whether each type currently has its transport available
        distinctCustomTypes.forEach { type ->
            val typeRegistry = networkManager.callbackRegistry
            val context = typeRegistry.context
            // Each enum ordinal maps to a transport code checked by NetworkTransportUtil, and
            // ordinals above 3 are recorded as unavailable.
            networkManager.availability[type] = when (type.ordinal) {
                0 -> NetworkTransportUtil.isTransportValidated(context, 1, null)
                1 -> NetworkTransportUtil.isTransportValidated(context, 3, null)
                2 -> NetworkTransportUtil.isTransportValidated(context, 0, null)
                3 -> NetworkTransportUtil.isTransportValidated(context, 4, null)
                else -> false
            }
        }
        val listeners = networkManager.listeners
        synchronized(listeners) {
            if (!listeners.contains(impl.networkCallback)) {
                listeners.add(impl.networkCallback)
            }
        }
    }

    override fun run() {
        LogUtil.debug("DownloadEngineManagerImpl", "download $groupTask")
        // A group with no file tasks ends here without touching networks or queues.
        val absent = synchronized(groupTask.fileTasks) {
            groupTask.fileTasks.isEmpty()
        }
        if (absent) {
            return
        }
        initInternet(impl)
        impl.taskManager.offerHigherPriorityGroupTask(groupTask)
        impl.stateDispatcher.dispatchWhenStartDownload(groupTask)
        // Only the call that flips taskPollRunning from false to true launches impl.run; while the
        // flag is true, the group is just left in the task manager's queue.
        if (impl.taskPollRunning.compareAndSet(false, true)) {
            LogUtil.debug("DownloadEngineManagerImpl", "start download $groupTask")
            DownloadTaskThreadScope.DOWNLOAD_TASK.launch {
                impl.run()
            }
        }
    }
}
