/*
 * Defers a group removal to impl.removeGroup, passing the group name, both flags and the optional
 * completion callback through unchanged when run.
 */
package com.oplus.rensalia.download.engine

internal class GroupActionRunnable(
    private val impl: DownloadEngineManagerImpl,
    private val groupName: String,
    private val cancelTask: Boolean,
    private val clearCache: Boolean,
    private val onCompleted: (() -> Unit)?
) : Runnable {
    override fun run() = impl.removeGroup(groupName, cancelTask, clearCache, onCompleted)
}
