/*
 * Lists low-priority triggers; isLowPriority accepts 0 through 20, so AUTO(0) and
 * HIGH_FAIL_LOW_RETRY(1) both qualify.
 */
package com.oplus.rensalia.update.acdp.data

enum class ConfigUpdateLowPriorityEvent(val priority: Int) {
    AUTO(0),
    HIGH_FAIL_LOW_RETRY(1);

    companion object {
        fun isLowPriority(priority: Int): Boolean {
            return priority in 0..<21
        }
    }
}
