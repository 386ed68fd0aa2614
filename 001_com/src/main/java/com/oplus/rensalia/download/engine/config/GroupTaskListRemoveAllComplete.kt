/*
 * Predicate object that returns true for a group task whose status reports complete.
 */
package com.oplus.rensalia.download.engine.config

private object GroupTaskListRemoveAllComplete : (GroupDownloadTask) -> Boolean {

    override fun invoke(task: GroupDownloadTask): Boolean {
        return task.status.isComplete()
    }
}
