/*
 * When invoked, logs the stored operator value at verbose level under the PhoneMsgUtil tag.
 */
package com.oplus.nearx.track.internal.utils

import com.oplus.nearx.track.internal.utils.LogUtil.logger

internal class OperatorIdLog(private val operator: String) : () -> Unit {
    override fun invoke() {
        logger.v("PhoneMsgUtil", "getOperatorId operator=$operator", null)
    }
}
