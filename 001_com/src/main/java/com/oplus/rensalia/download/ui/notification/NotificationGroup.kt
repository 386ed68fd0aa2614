/*
 * Holds a notification group's name and id, plus a mutable running count and the builder currently
 * in use for it.
 */
package com.oplus.rensalia.download.ui.notification

import androidx.core.app.NotificationCompat

internal class NotificationGroup(
    val groupName: String,
    val id: Int
) {

    // 当前计数
    var count: Int = 0

    // 当前builder
    var builder: NotificationCompat.Builder? = null

    /**
     * Equality and hash use only groupName and id, so changing count or builder never alters
     * either.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationGroup) return false

        return groupName == other.groupName && id == other.id
    }

    override fun hashCode(): Int {
        return 31 * groupName.hashCode() + id.hashCode()
    }

    /**
     * Unlike equality, the text form includes count, for example Notification(g, 3, 2).
     */
    override fun toString(): String {
        val builder = StringBuilder()
        return builder.append("Notification(").append(groupName).append(", ").append(id).append(", ").append(count).append(')').toString()
    }
}
