/*
 * Lists middle-priority triggers at 21 to 23; isMiddlePriority spans 21 through 80, between the
 * low and high bands.
 */
package com.oplus.rensalia.update.acdp.data

enum class ConfigUpdateMiddlePriorityEvent(val priority: Int) {
    OTA(21),
    DIFF_FETCH_RETRY(22),
    REGION_CHANGE(23);

    companion object {
        fun isMiddlePriority(priority: Int): Boolean {
            return priority in 21..<81
        }
    }
}
