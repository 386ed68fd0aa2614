/* Stand-in for the account SDK manager com.platform.usercenter.account.ams.AcAccountManager, which no registry serves: there is no account server, so it reports "not signed in" until a sign-in is made through a client's login with showPage; that sign-in makes a local account with a new random token and ssoid and the device's Android id, which the clients hand out until the process ends. It compiles with 001_com because it builds the project's own AcAccountToken. */
package com.platform.usercenter.account.ams

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.common.constants.AccountLoginStatus
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * getClient answers null until init has run; after that it returns one client per app id. All
 * clients read the one shared token, so a sign-in or refresh through any client shows in every
 * client. signIn and renewToken are synchronized, so concurrent first logins make a single token,
 * and refreshing before any sign-in answers not-login.
 */
object AcAccountManager {
    private const val MSG_SUCCESS = "success"
    private const val MSG_NOT_LOGIN = "account not login"

    @Volatile
    private var context: Context? = null

    @Volatile
    private var config: AcAccountConfig? = null

    @Volatile
    private var token: AcAccountToken? = null

    private val clients = ConcurrentHashMap<String, IAcAccountClient>()

    @JvmStatic
    fun init(context: Context, config: AcAccountConfig) {
        this.context = context.applicationContext
        this.config = config
    }

    @JvmStatic
    fun getClient(appId: String): IAcAccountClient? {
        if (config == null) return null
        return clients.getOrPut(appId) { Client() }
    }

    @JvmStatic
    fun getAccountLoginStatus(): AccountLoginStatus {
        return if (token != null) AccountLoginStatus.LOGIN else AccountLoginStatus.NOT_LOGIN
    }

    @SuppressLint("HardwareIds")
    @Synchronized
    private fun signIn(context: Context): AcAccountToken {
        token?.let { return it }
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val newToken = AcAccountToken(
            accessToken = UUID.randomUUID().toString(),
            deviceId = deviceId,
            ssoid = UUID.randomUUID().toString().replace("-", ""),
            brand = Build.BRAND,
            country = Locale.getDefault().country,
            idc = null
        )
        token = newToken
        return newToken
    }

    @Synchronized
    private fun renewToken(): AcAccountToken? {
        val current = token ?: return null
        val renewed = current.copy(accessToken = UUID.randomUUID().toString())
        token = renewed
        return renewed
    }

    private fun <T> answer(data: T?): AcApiResponse<T> {
        return if (data != null) {
            AcApiResponse(AcApiResponse.CODE_SUCCESS, MSG_SUCCESS, data)
        } else {
            AcApiResponse(AcApiResponse.CODE_NOT_LOGIN, MSG_NOT_LOGIN, null)
        }
    }

    private class Client : IAcAccountClient {
        @Volatile
        private var env: Int = 0

        override val accountToken: AcApiResponse<AcAccountToken>
            get() = answer(token)

        override fun getAccountInfo(callback: AcCallback<AcApiResponse<AcAccountInfo>>) {
            val info = token?.let { AcAccountInfo(it.ssoid, null, null) }
            callback.call(answer(info))
        }

        override fun login(
            context: Context,
            showPage: Boolean,
            callback: AcCallback<AcApiResponse<AcAccountToken>>
        ) {
            val result = if (showPage) signIn(context) else token
            callback.call(answer(result))
        }

        override fun refreshToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
            callback.call(answer(renewToken()))
        }

        override fun switchEnv(env: Int, isExp: Boolean) {
            this.env = env
        }
    }
}
