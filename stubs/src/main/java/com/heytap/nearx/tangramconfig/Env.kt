/*
 * Stand-in for the cloud config SDK's environment com.heytap.nearx.tangramconfig.Env, which no
 * registry serves: the release environment the host uses.
 */
package com.heytap.nearx.tangramconfig

enum class Env {
    RELEASE
}
