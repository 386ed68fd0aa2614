/*
 * Holds the ids that updated and failed, an overall flag and the cost; no ids at all counts as a
 * skipped update.
 */
package com.oplus.rensalia.update.helper.data

// 配置更新结果
data class ConfigUpdateResult(
    val successIds: List<String>,
    val failIds: List<String>,
    val isSuccess: Boolean,
    val costMs: Long = -1
){
    val isUpdateSkip get() = successIds.isEmpty() && failIds.isEmpty()
}
