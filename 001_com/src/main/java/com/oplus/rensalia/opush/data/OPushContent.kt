/*
 * Top-level shape of an OPush information message: an action and its content.
 */
package com.oplus.rensalia.opush.data

import androidx.annotation.Keep

@Keep
data class OPushContent(
    val action: String,
    val content: Content
)
