package com.oplus.nearx.track.internal.utils

/**
 * The message is built only when invoke runs, not at creation.
 */
internal class OperatorIdBySimLog(private val simOperator: String) : () -> Unit {
    override fun invoke() {
        logger.logV("PhoneMsgUtil", "getOperatorIdBySim operator=$simOperator", null)
    }
}
