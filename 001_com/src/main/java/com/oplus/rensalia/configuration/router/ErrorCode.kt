/*
 * Numbered failure kinds; NORMAL is 0 and every other code is negative.
 */
package com.oplus.rensalia.configuration.router

/**
 * 错误码定义
 */
internal enum class ErrorCode(val code: Int) {
    NORMAL(0),
    INCOMPATIBLE_VERSION(-1),
    LOCAL_FILE_UNFOUNDED(-2),
    NEED_UPDATE(-3),
    FILTERED(-4),
    NEED_UPDATE_FORCED(-5),
}
