/*
 * Holds a result where errCode defaults to kErrorNone and specific defaults to 0, while detail is
 * left out of equality.
 */
package com.oplus.aiunit.urt.base

import com.oplus.aiunit.core.protocol.common.ErrorCode

data class ProcessResult(val errCode: Int = ErrorCode.kErrorNone.value(), val specific: Int = 0) {
    var detail: String? = null
}
