package com.oplus.nearx.track.internal.utils

/**
 * The message is built only when invoke runs, not at creation.
 */
internal class OperatorIdLog(private val operator: String) : () -> Unit {
    override fun invoke() {
        logger.logV("PhoneMsgUtil", "getOperatorId operator=$operator", null)
    }
}
