/*
 * Stand-in for the cloud config SDK's update-check outcome
 * com.heytap.nearx.tangramconfig.api.CheckUpdateStatus, which no registry serves: an update either
 * starts at once or cannot start because no config server answers.
 */
package com.heytap.nearx.tangramconfig.api

enum class CheckUpdateStatus {
    StartImmediately,
    ServerUnreachable
}
