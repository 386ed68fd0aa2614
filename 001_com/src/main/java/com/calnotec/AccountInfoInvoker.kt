/*
 * Checks the login state for the client's context first and only then requests the signed-in
 * account. The caller's callback is handed to an AccountInfoCallback, which builds the final
 * response.
 */
package com.calnotec

import androidx.appcompat.graphics.drawable.a_2
import com.heytap.usercenter.accountsdk.AccountAgent
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum

/**
 * 账号信息调用器
 * 判断登录状态后获取账号信息
 */
internal class AccountInfoInvoker(
    private val client: OldAccountClient,
    private val traceId: String
) : Function1<AcCallback<Any>, Unit> {

    /**
     * 获取账号信息
     *
     * @param innerCallback 回调接口，用于返回结果
     */
    override operator fun invoke(innerCallback: AcCallback<Any>) {
        val isLogin = AccountAgent.isLogin(client.context, "")
        a_2.g(
            StringBuilder("realGetAccountInfo, isLogin? ").append(isLogin).append("，traceId: "),
            traceId,
            "AcOldAccountClient"
        )
        // When the user is not logged in, the caller gets ERROR_NOT_AUTH built without a data
        // argument. getSignInAccount is never called, so AccountInfoCallback never runs for this
        // request.
        if (!isLogin) {
            val responseEnum = ResponseEnum.ERROR_NOT_AUTH
            innerCallback.call(
                AcApiResponse(
                    responseEnum.code,
                    responseEnum.remark
                )
            )
            return
        }
        // 执行真正的账号信息获取逻辑
        AccountAgent.getSignInAccount(
            client.context,
            "",
            AccountInfoCallback(
                traceId,
                innerCallback
            )
        )
    }

}
