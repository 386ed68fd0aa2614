/*
 * Receives the result of an asynchronous signed-in-account request and turns it into exactly one
 * AcApiResponse for the wrapped AcCallback. The finish handler checks the result in a fixed order.
 * A null payload gives REMOTE_DATA_NULL, and an account whose isLogin is false gives the mapped
 * resultCode with its message. Otherwise the user info is copied into an AcAccountInfo and
 * returned with SUCCESS. The loading and start hooks never call the callback.
 */
package com.calnotec

import androidx.appcompat.graphics.drawable.a_2
import com.heytap.usercenter.accountsdk.http.AccountNameTask
import com.heytap.usercenter.accountsdk.model.SignInAccount
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil

internal class AccountInfoCallback(
    private val traceId: String,
    private val callback: AcCallback<Any>
) : AccountNameTask.onReqAccountCallback {

    override fun onReqLoading() {
        a_2.g(StringBuilder("realGetAccountInfo loading..traceId: "), traceId, "AcOldAccountClient")
    }

    override fun onReqStart() {
        a_2.g(StringBuilder("realGetAccountInfo start..traceId: "), traceId, "AcOldAccountClient")
    }

    override fun onReqFinish(data: Any?) {
        // The payload must be a SignInAccount or null; any other type makes this cast throw before
        // the callback is reached.
        val account = data as SignInAccount?

        AcLogUtil.s("AcOldAccountClient", "request realGetAccountInfo finish, data: ${account}，traceId: $traceId")
        a_2.g(
            StringBuilder("request realGetAccountInfo finish, data is null? ").append(account == null)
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

        // A returned account can still be logged out. Its resultCode goes through ErrorCodeMapper,
        // so the caller sees whatever mapCode returns, and a missing resultMsg becomes an empty
        // string.
        if (!account.isLogin) {
            // 转换错误码
            val errorCode = ErrorCodeMapper.mapCode(account.resultCode)
            val errorMsg = account.resultMsg ?: ""
            AcLogUtil.e(
                "AcOldAccountClient",
                "request realGetAccountInfo fail, code: $errorCode, msg: ${errorMsg}，traceId: $traceId"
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

        a_2.g(StringBuilder("realGetAccountInfo success，traceId: "), traceId, "AcOldAccountClient")
        // These four constructor fields fall back to empty strings when userInfo or the field is
        // null, while the optional fields set below stay null in that case.
        val acAccountInfo = AcAccountInfo(
            avatarUrl = account.userInfo?.avatarUrl ?: "",
            userName = account.userInfo?.userName ?: "",
            accountName = account.userInfo?.accountName ?: "",
            ssoid = account.userInfo?.ssoid ?: ""
        )

        // 填充更多可选字段
        acAccountInfo.sex = account.userInfo?.gender

        acAccountInfo.classifyByAge = account.userInfo?.classifyByAge

        acAccountInfo.status = account.userInfo?.status

        acAccountInfo.maskedMobile = account.userInfo?.boundPhone

        acAccountInfo.maskedEmail = account.userInfo?.boundEmail

        acAccountInfo.country = account.userInfo?.country

        // This is true only when userNameNeedModify is exactly false; both true and null give
        // false.
        acAccountInfo.nameHasModified = account.userInfo?.userNameNeedModify == false

        acAccountInfo.registerTime = account.userInfo?.registerTime

        val responseEnum = ResponseEnum.SUCCESS
        callback.call(
            AcApiResponse(
                responseEnum.code,
                responseEnum.remark,
                acAccountInfo
            )
        )
    }
}
