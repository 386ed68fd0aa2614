/*
 * Receives the result of an asynchronous account request and reduces it to one AcApiResponse that
 * carries either an AcAccountToken or an error. requestName and traceId only label the messages it
 * records. On finish it first re-initialises AccountAgentClient with the client's config, when one
 * is set, so this happens on failures too. It then reports REMOTE_DATA_NULL for a null payload, a
 * mapped error when the account has no token, and SUCCESS with the token otherwise.
 */
package com.calnotec

import androidx.appcompat.graphics.drawable.a_2
import com.heytap.usercenter.accountsdk.AccountAgentClient
import com.heytap.usercenter.accountsdk.http.AccountNameTask
import com.heytap.usercenter.accountsdk.model.SignInAccount
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil

internal class OldAccountTokenCallback(
    private val requestName: String,
    private val traceId: String,
    private val client: OldAccountClient,
    private val callback: AcCallback<Any>
) : AccountNameTask.onReqAccountCallback {

    override fun onReqLoading() {
        a_2.g(StringBuilder("request ").append(requestName).append(" loading..traceId: "), traceId, "AcOldAccountClient")
    }

    override fun onReqStart() {
        a_2.g(StringBuilder("request ").append(requestName).append(" start..traceId: "), traceId, "AcOldAccountClient")
    }

    override fun onReqFinish(data: Any?) {
        // The payload must be a SignInAccount or null; any other type makes this cast throw.
        val account = data as SignInAccount?

        client.config?.let { AccountAgentClient.get().init(it) }

        AcLogUtil.s("AcOldAccountClient", "request $requestName finish, data: ${account}，traceId: $traceId")
        a_2.g(
            StringBuilder("request ").append(requestName).append(" finish, data is null? ").append(account == null)
                .append("，traceId: "),
            traceId,
            "AcOldAccountClient"
        )

        if (account == null) {
            val responseEnum = ResponseEnum.REMOTE_DATA_NULL
            callback.call(
                AcApiResponse(
                    responseEnum.code,
                    responseEnum.remark,
                    null
                )
            )
            return
        }

        val token = account.token
        // tokenId is filled from the account's deviceId. It, ssoid and country default to empty
        // strings, so the AcAccountToken below never receives null for them.
        val tokenId = account.deviceId ?: ""
        val ssoid = account.userInfo?.ssoid ?: ""
        val country = account.userInfo?.country ?: ""

        // A missing token is the only failure test here. resultCode is mapped by ErrorCodeMapper,
        // and a missing resultMsg becomes an empty string.
        if (token == null) {
            // 转换错误码
            val errorCode = ErrorCodeMapper.mapCode(account.resultCode)
            val errorMsg = account.resultMsg ?: ""
            AcLogUtil.e(
                "AcOldAccountClient",
                "request $requestName fail, code: $errorCode, msg: ${errorMsg}，traceId: $traceId"
            )
            callback.call(
                AcApiResponse(
                    errorCode,
                    errorMsg,
                    null
                )
            )
            return
        }

        a_2.g(StringBuilder("request ").append(requestName).append(" success，traceId: "), traceId, "AcOldAccountClient")
        // userName and telePhone are always left null in this token, whatever userInfo holds.
        val tokenData = AcAccountToken(
            token = token,
            tokenId = tokenId,
            ssoid = ssoid,
            userName = null,
            country = country,
            telePhone = null
        )
        callback.call(AcApiResponse(ResponseEnum.SUCCESS.code, data = tokenData))
    }
}
