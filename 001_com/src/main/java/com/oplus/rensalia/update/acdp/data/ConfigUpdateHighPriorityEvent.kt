/*
 * Lists high-priority update triggers at 81 to 83; isHighPriority accepts 81 through 100, because
 * the upper bound is exclusive.
 */
package com.oplus.rensalia.update.acdp.data

enum class ConfigUpdateHighPriorityEvent(val priority: Int) {
    SETTINGS(81),
    APP(82),
    OPUSH(83);

    companion object {
        fun isHighPriority(priority: Int): Boolean {
            return priority in 81..<101
        }
    }
}
