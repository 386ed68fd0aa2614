/*
 * Post-processes an auth result before the caller gets it. The code is normalized through
 * ErrorCodeMapper, and the result is logged and added as a trace chain node. Returned data is
 * checked and then stored, and dead-service or expired-auth codes are handled. Each delivered
 * response is recorded under "<appId>_auth_api" and passed to resultCallback. Data that fails the
 * check is replaced by a PARSE_ID_ERROR response through a recursive call.
 */
package com.calnotec

import android.content.Context
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.account.ams.trace.AcChainManager
import com.platform.usercenter.account.ams.trace.AcTraceHelper
import com.platform.usercenter.common.util.AcEnvUtil
import com.platform.usercenter.common.util.AcJsonUtils
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper

class AuthCallback(
    val traceId: String,
    val context: Context,
    val appId: String,
    val callerId: String,
    val recorder: ApiTraceRecorder,
    val resultCallback: (AcApiResponse<AuthResponse>) -> Unit
) : AcCallback<AcApiResponse<AuthResponse>> {

    override fun call(response: AcApiResponse<AuthResponse>) {
        // Start time for the chain node; the end time is taken when the node is added.
        val now = System.currentTimeMillis()
        val formatCode = ErrorCodeMapper.formatCode(response.code)
        // A new response is built only when the code changes, and it keeps the original message
        // and data.
        val finalResponse = if (formatCode != response.code) {
            AcApiResponse(formatCode, response.msg, response.data)
        } else {
            response
        }
        AcLogUtil.i("AcAuthApi", "auth finish. response: ${finalResponse.code}, data is null? ${finalResponse.data == null}，traceId: $traceId")
        AcLogUtil.s("AcAuthApi", "auth finish, response ${AcJsonUtils.toJson(finalResponse)}")
        AcChainManager.addChainNode(traceId, context, AcTraceHelper.mapOfBizResponse(appId, callerId, finalResponse.code, finalResponse.msg), now, System.currentTimeMillis(), "AcAuthApi_response", null, null, AcTraceHelper.mapOfAuthResponse(finalResponse.data).toString())

        finalResponse.data?.let {
            // On failure, the error response goes through call again. The return stops this call
            // from also recording and delivering the original response.
            if (!AcRequestHelper.a(it)) {
                AcLogUtil.e("AcAuthApi", "it parse error!")
                call(AcApiResponse(ResponseEnum.PARSE_ID_ERROR.code, ResponseEnum.PARSE_ID_ERROR.remark))
                return
            }
            // Only data that passed the check reaches this call.
            AcRequestHelper.a(context, it, appId)
        }
        // The check uses the normalized code, but the trace gets the raw message, with an
        // empty-string fallback.
        if (formatCode == ResponseEnum.REMOTE_SERVICE_DEAD.code) {
            AcTraceHelper.binderDepthTrace(
                appId, callerId,
                AcEnvUtil.getPkgName(context),
                AcEnvUtil.getPkgVersion(context),
                System.currentTimeMillis(),
                formatCode,
                response.msg ?: "",
                traceId
            )
        } else if (formatCode == ResponseEnum.NET_AUTH_EXPIRED.code) {
            // Passes the same "AuthLocal" store and app id that getLocalAuthResponse reads.
            AcRequestHelper.a(context, "AuthLocal", appId)
        }
        recorder.record("${appId}_auth_api", finalResponse)
        resultCallback.invoke(finalResponse)
    }
}
