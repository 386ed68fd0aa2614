/*
 * Bundles whether the update interval matched with raw reason and priority codes, and prints them
 * in readable form for logs.
 */
package com.oplus.rensalia.update.acdp.data

data class DiffUpdateInfo(

    val isMatchUpdateInterval: Boolean,

    val updateReason: Int,

    val updatePriority: Int
) {

    /**
     * Maps the reason code through ConfigUpdateReason under a CheckDiffResult label; for example,
     * 2 prints "business update" and 7 prints "unknown".
     */
    override fun toString(): String {
        return "CheckDiffResult(" +
                "isMatchUpdateInterval=$isMatchUpdateInterval, " +
                "updateReason=${
                    when (updateReason) {
                        ConfigUpdateReason.FORCE.reason -> "force update"
                        ConfigUpdateReason.BUSINESS.reason -> "business update"
                        ConfigUpdateReason.AUTO.reason -> "auto update"
                        else -> "unknown"
                    }
                }, " +
                "updatePriority=$updatePriority" +
                ")"
    }
}
