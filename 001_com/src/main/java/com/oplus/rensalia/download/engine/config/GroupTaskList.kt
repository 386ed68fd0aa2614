/*
 * Keeps group tasks in a list locked on itself; addTask appends and insertTask places by
 * compareProgress, and both return an existing entry's index rather than adding it twice.
 */
package com.oplus.rensalia.download.engine.config

internal class GroupTaskList(val groupName: String) {

    val groupTasks = ArrayList<GroupDownloadTask>()

    fun addTask(groupTask: GroupDownloadTask): Int = synchronized(groupTasks) {
        return if (groupTasks.contains(groupTask)) {
            groupTasks.indexOf(groupTask)
        } else {
            groupTasks.add(groupTask)
            groupTasks.size - 1
        }
    }

    fun insertTask(groupTask: GroupDownloadTask): Int = synchronized(groupTasks) {
        return if (groupTasks.contains(groupTask)) {
            groupTasks.indexOf(groupTask)
        } else {
            // The group goes before the first one it outranks, or last, so repeated inserts keep
            // the list in run order.
            var pos = groupTasks.indexOfFirst { item ->
                val cmp = groupTask.compareProgress(item)
                cmp > 0
            }
            if (pos < 0) {
                pos = groupTasks.size
            }
            groupTasks.add(pos, groupTask)
            pos
        }
    }

    /**
     * Copied under the lock so callers can iterate outside it.
     */
    fun copyTasks(): ArrayList<GroupDownloadTask> = ArrayList<GroupDownloadTask>().let {
        synchronized(groupTasks) {
            it.addAll(groupTasks)
        }
        it
    }

    fun firstTask(): GroupDownloadTask? = synchronized(groupTasks) {
        if (groupTasks.isNotEmpty()) groupTasks[0] else null
    }

    override fun toString(): String = "GroupTaskList[$groupName, ${groupTasks.size}]"
}
