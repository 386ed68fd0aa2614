/*
 * Maps update reasons to integer codes 1 to 3, which DiffUpdateInfo.toString turns into labels.
 */
package com.oplus.rensalia.update.acdp.data

enum class ConfigUpdateReason(val reason: Int) {
    FORCE(1),
    BUSINESS(2),
    AUTO(3),
}
