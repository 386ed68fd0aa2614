/*
 * Pairs a client id string with its ConfigPackage as an immutable value.
 */
package com.oplus.aiunit.urt.base

import com.oplus.aiunit.core.ConfigPackage

data class ClientConfig(
    val clientId: String,
    val config: ConfigPackage
)
