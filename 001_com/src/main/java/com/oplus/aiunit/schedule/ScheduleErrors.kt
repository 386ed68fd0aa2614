/*
 * Builds failed Result<Int> values, each holding an AiSystemException with an empty message: one
 * with code 10, one with the invalid-task code.
 */
package com.oplus.aiunit.schedule

import com.oplus.rensalia.base.exception.AiSystemException
import com.oplus.aiunit.core.protocol.common.ErrorCode

object ScheduleErrors {

    fun apiFailure(): Result<Int> =
        Result.failure(AiSystemException(10, "", null))

    fun invalidTaskFailure(): Result<Int> =
        Result.failure(AiSystemException(ErrorCode.kErrorInvalidTask.value(), "", null))
}
