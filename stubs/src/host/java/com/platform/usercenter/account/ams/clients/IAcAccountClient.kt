/* Stand-in for the account SDK client com.platform.usercenter.account.ams.clients.IAcAccountClient, which no registry serves: the account requests of one app id. It compiles with 001_com because it hands out the project's own AcAccountToken. */
package com.platform.usercenter.account.ams.clients

import android.content.Context
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo

interface IAcAccountClient {
    /**
     * The cached token of the signed-in account; its data is null when no account is signed in.
     */
    val accountToken: AcApiResponse<AcAccountToken>

    fun getAccountInfo(callback: AcCallback<AcApiResponse<AcAccountInfo>>)

    /**
     * With showPage a sign-in is made when no account is signed in; without it only a signed-in
     * account is answered.
     */
    fun login(context: Context, showPage: Boolean, callback: AcCallback<AcApiResponse<AcAccountToken>>)

    fun refreshToken(callback: AcCallback<AcApiResponse<AcAccountToken>>)

    fun switchEnv(env: Int, isExp: Boolean)
}
