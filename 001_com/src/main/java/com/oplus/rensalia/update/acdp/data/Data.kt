/*
 * Wraps a list of PushKey values; @Keep preserves the class through code shrinking.
 */
package com.oplus.rensalia.update.acdp.data

import androidx.annotation.Keep

@Keep
data class Data(
    val keys: List<PushKey>
)
