/*
 * Runtime outcome; unspecified fields default to state 12, reason unknown, code -1.
 */
package runtime.result

import android.os.Bundle

data class RuntimeResult(
    val runtimeState: Int = 12,
    val runtimeReason: String = "unknown",
    val runtimeErrorCode: Int = -1,
    val runtimeExtra: Bundle = Bundle(),
)
