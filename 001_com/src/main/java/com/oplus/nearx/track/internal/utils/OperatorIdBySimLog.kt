/*
 * When invoked, logs the stored SIM operator value at verbose level under the PhoneMsgUtil tag.
 */
package com.oplus.nearx.track.internal.utils

import com.oplus.nearx.track.internal.utils.LogUtil.logger

internal class OperatorIdBySimLog(private val simOperator: String) : () -> Unit {
    override fun invoke() {
        logger.v("PhoneMsgUtil", "getOperatorIdBySim operator=$simOperator", null)
    }
}
