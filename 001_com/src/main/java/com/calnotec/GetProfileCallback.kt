/*
 * Logs the response code, records it under "<appId>_get_profile_api", and forwards it to
 * resultCallback.
 */
package com.calnotec

import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.common.util.AcLogUtil

class GetProfileCallback(
    val traceId: String,
    val recorder: ApiTraceRecorder,
    val appId: String,
    val resultCallback: (AcApiResponse<AcAccountInfo>) -> Unit
) : AcCallback<Any?> {

    override fun call(res: Any?) {
        // The parameter is Any?, but this cast requires an AcApiResponse. Its type argument is not
        // checked at runtime.
        res as AcApiResponse<AcAccountInfo>
        AcLogUtil.i("AcGetProfileApi", "requestBasicInfo response code: ${res.code}，traceId: $traceId")
        recorder.record("${appId}_get_profile_api", res)
        resultCallback.invoke(res)
    }
}
