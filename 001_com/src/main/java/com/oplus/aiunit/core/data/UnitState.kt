package com.oplus.aiunit.core.data

import com.oplus.aiunit.core.protocol.common.ErrorCode

/**
 * The unit states that the unit configuration reports, and the result code a client gets for
 * each. States 1 to 4 can run; the system-state codes (9xx) are error codes themselves.
 */
object UnitState {
    private const val STATE_UNSUPPORTED = 0
    private const val STATE_NEED_DOWNLOAD = 6
    private const val STATE_SWITCH_CLOSE = 7
    private const val STATE_QUEUE_WAITING = 8
    private const val STATE_QUEUE_REFUSED = 10
    private const val STATE_NEED_LOGIN = 11

    @JvmStatic
    fun toErrorCode(state: Int): ErrorCode {
        return when (state) {
            in 1..4 -> ErrorCode.kErrorNone
            STATE_UNSUPPORTED -> ErrorCode.kErrorUnitNotFound
            STATE_NEED_DOWNLOAD -> ErrorCode.kErrorDetectNotInstalled
            STATE_SWITCH_CLOSE -> ErrorCode.kErrorSwitchClose
            STATE_QUEUE_WAITING, STATE_QUEUE_REFUSED -> ErrorCode.kErrorAuthorizeFail
            STATE_NEED_LOGIN -> ErrorCode.kErrorNoAccount
            else -> ErrorCode.valueOf(state).takeIf { it != ErrorCode.UNKNOWN }
                ?: ErrorCode.kErrorRouteNotFound
        }
    }
}
