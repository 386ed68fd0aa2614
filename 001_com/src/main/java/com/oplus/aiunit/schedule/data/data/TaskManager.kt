/*
 * Keeps tasks in per-runtime groups, each a singly linked list keyed by the task's
 * runtimeIdentity. addTask finds or creates the group, appends the task only when it is not listed
 * yet, and gives the task the group's runtime when the task has none.
 */
package com.oplus.aiunit.schedule.data.data

import com.oplus.aiunit.schedule.data.OapService
import com.oplus.aiunit.schedule.data.OapTaskInfo
import org.koin.core.component.KoinComponent

class TaskManager : KoinComponent {

    class TaskTable : KoinComponent {

        class TaskGroup {

            var runtime: OapService? = null

            class TaskNode {
                var task: Task? = null
                var next: TaskNode? = null
            }

            var head: TaskNode? = null
        }

        val groups = mutableMapOf<String, TaskGroup>()

        fun getOrCreateGroup(oapApi: String): TaskGroup {
            // Locking the map turns lookup and creation into one step, so two callers asking for
            // the same key get the same group.
            return synchronized(groups) {
                groups.getOrPut(oapApi) {
                    TaskGroup()
                }
            }
        }
    }

    val taskTable = mutableMapOf<OapTaskInfo, Task>()

    val taskGroups = TaskTable()

    fun addTask(
        task: Task
    ) {

        val oapApi = task.info.runtimeIdentity

        val taskGroup = taskGroups.getOrCreateGroup(oapApi)
        if (taskGroup.head == null) {
            taskGroup.head = TaskTable.TaskGroup.TaskNode().apply { this.task = task }
        } else {

            var node = taskGroup.head

            // For list A→B: adding A breaks at A, whose next is set, and adding B ends at tail B,
            // which already holds B, so neither appends; adding C ends at B and appends C.
            while (node!!.next != null) {
                if (node.task == task) {
                    break
                }
                node = node.next
            }

            // append only when the task is not already in the list
            if (node.next == null && node.task != task) {
                node.next = TaskTable.TaskGroup.TaskNode().apply { this.task = task }
            }
        }

        val oapService = taskGroup.runtime
        if (oapService != null && task.info.runtime == null) {
            task.info.runtime = oapService
        }
    }
}
