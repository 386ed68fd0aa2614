/*
 * Pairs a trace ID with a callback typed for Any results.
 */
package com.platform.usercenter.account.ams.apis

data class AcInnerCallbackWrapper(
    val traceId: String,
    val callback: AcCallback<Any>
)
