/*
 * Holds file tasks in a list locked on itself; adding returns the task's index and never lists the
 * same task twice.
 */
package com.oplus.rensalia.download.engine.config

internal class FileTaskList(val taskId: String) {

    val tasks = ArrayList<FileDownloadTask>()

    /**
     * The new task's networks, with duplicates removed, replace those of every listed task; the
     * copy is taken first because the task itself may already be listed and get cleared.
     */
    fun addTask(fileTask: FileDownloadTask): Int = synchronized(tasks) {
        val allowedNetworks = ArrayList(fileTask.allowedNetworks.distinct())
        tasks.forEach { item ->
            with(item) {
                this.allowedNetworks.clear()
                this.allowedNetworks.addAll(allowedNetworks)
            }
        }
        return if (tasks.contains(fileTask)) {
            tasks.indexOf(fileTask)
        } else {
            tasks.add(fileTask)
            tasks.size - 1
        }
    }

    fun insertTask(fileTask: FileDownloadTask): Int = synchronized(tasks) {
        val allowedNetworks = ArrayList(fileTask.allowedNetworks.distinct())
        tasks.forEach { item ->
            item.allowedNetworks.clear()
            item.allowedNetworks.addAll(allowedNetworks)
        }
        return if (tasks.contains(fileTask)) {
            tasks.indexOf(fileTask)
        } else {
            // The task goes before the first one it outranks by compareDownloadPriority, or at the
            // end, so a list built this way stays highest first.
            var pos = tasks.indexOfFirst { item ->
                val cmp = fileTask.compareDownloadPriority(item)
                cmp > 0
            }
            if (pos < 0) {
                pos = tasks.size
            }
            tasks.add(pos, fileTask)
            pos
        }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    fun copyTasks(): ArrayList<FileDownloadTask> {
        val fileTasks = ArrayList<FileDownloadTask>()
        synchronized(tasks) {
            fileTasks.addAll(tasks)
        }
        return fileTasks
    }

    fun firstTask(): FileDownloadTask? = synchronized(tasks) {
        if (tasks.isNotEmpty()) tasks[0] else null
    }

    fun removeCompleted() {
        synchronized(tasks) {
            tasks.removeAll { t -> t.status.isComplete() }
        }
    }

    override fun toString() = "FileTaskList[$taskId, ${tasks.size}]"
}
