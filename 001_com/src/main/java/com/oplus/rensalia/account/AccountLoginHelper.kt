/*
 * Implements AccountService on top of an account SDK client and turns its callback responses into
 * AccountInfo objects. init must run first. It builds the SDK config, initializes the manager,
 * stores the client in accountClient, and registers the sell-mode wrapper when sell mode is on.
 * Until init runs, every client call is skipped by the null-safe operator: async callbacks never
 * fire and the sync getters return empty strings. Login status comes from the manager, while
 * token, ssoid and device id come from the client's cached token. Most entry points are
 * synchronized on the instance, so they do not overlap with each other.
 */
package com.oplus.rensalia.account

import android.content.Context
import android.content.Intent
import com.heytap.usercenter.accountsdk.AccountAgent
import com.heytap.usercenter.wrapper.SellModeWrapperHelper
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.third.account.data.AccountInfo
import com.platform.usercenter.account.ams.AcAccountConfig
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.common.constants.AccountLoginStatus
import com.platform.usercenter.common.util.AcLogUtil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import app.account.AccountCallback
import app.account.AccountService

class AccountLoginHelper : AccountService {

    /**
     * Written only by init and null before that. Volatile so that reads done outside the instance
     * lock, such as inside SDK callbacks, see the client that init stored.
     */
    @Volatile
    private var accountClient: IAcAccountClient? = null

    /**
     * Second stage of login. It fetches the profile and pairs it with the token from the login
     * result, not the client's cached token. On failure only the response code reaches the
     * listener. With no client, the listener is never called.
     */
    private fun getTimelyAccountInfo(token: AcAccountToken?, listener: AccountCallback) {
        accountClient?.getAccountInfo(object : AcCallback<AcApiResponse<AcAccountInfo>> {
            override fun call(response: AcApiResponse<AcAccountInfo>) {
                LogUtil.debug(TAG, "getTimelyAccountInfo code: " + response.code)
                if (response.isSuccess) {
                    val accountInfo = response.data
                    LogUtil.debug(TAG, "getTimelyAccountInfo ssoid:" + LogUtil.maskString(accountInfo?.ssoid))
                    listener.onSuccess(transform(token, response))
                } else {
                    listener.onFailed(response.code)
                    LogUtil.debug(TAG, "extracted account is not login，code =" + response.code)
                }
            }
        })
    }

    /**
     * Sets isLogin to true without checking, because every caller reaches it only after a
     * successful response. Token and deviceId come from the token argument, and names come from
     * the response data; a null token or null data leaves those fields null. For example, a code
     * of 200 becomes the string "200" in resultCode.
     */
    internal fun transform(accountToken: AcAccountToken?, response: AcApiResponse<AcAccountInfo>): AccountInfo {
        val accountInfo = AccountInfo()
        val account = response.data
        accountInfo.isLogin = true
        accountInfo.token = accountToken?.accessToken
        accountInfo.ssoid = account?.ssoid
        accountInfo.accountName = account?.accountName
        accountInfo.userName = account?.userName
        accountInfo.deviceId = accountToken?.deviceId
        accountInfo.resultCode = response.code.toString()
        accountInfo.resultMsg = response.msg
        return accountInfo
    }

    /**
     * Unlike getTimelyAccountInfo, this reads the token inside the callback from the client's
     * cached accountToken. The lock covers only issuing the request, not the callback. The context
     * argument is not used.
     */
    @Synchronized
    fun getAccountInfoAsync(context: Context, listener: AccountCallback) {
        LogUtil.debug(TAG, "getAccountInfoAsync")
        accountClient?.getAccountInfo(object : AcCallback<AcApiResponse<AcAccountInfo>> {
            override fun call(userInfo: AcApiResponse<AcAccountInfo>) {
                if (userInfo.isSuccess) {
                    val accountToken = accountClient?.accountToken?.data
                    val accountInfo = userInfo.data
                    LogUtil.debug(
                        TAG,
                        "getAccountInfoAsync account is login,accountName:" +
                            LogUtil.maskString(accountInfo?.accountName) +
                            ",userName:" +
                            LogUtil.maskString(accountInfo?.userName) +
                            "ssoid:" +
                            LogUtil.maskString(accountInfo?.ssoid) +
                            ",token:" +
                            LogUtil.maskString(accountToken?.accessToken)
                    )
                    listener.onSuccess(transform(accountToken, userInfo))
                } else {
                    listener.onFailed(userInfo.code)
                    LogUtil.debug(TAG, "getAccountInfoAsync account is not login")
                }
            }
        })
    }

    @Synchronized
    override fun getDeviceId(context: Context): String {
        // Falls back to an empty string, never null, when there is no client or no cached token.
        val deviceId = accountClient?.accountToken?.data?.deviceId ?: ""
        LogUtil.debug(TAG, "getDeviceId, deviceId:" + LogUtil.maskString(deviceId))
        return deviceId
    }


    /**
     * Always returns null, whatever the context.
     */
    fun getInfoIntent(context: Context): Intent? = null

    @Synchronized
    fun getLoggedAccountInfo(context: Context): AccountInfo {
        val accountInfo = AccountInfo()
        // A logged-out result carries only isLogin set to false. A logged-in result gets its token
        // fields synchronously from the cache, then waits for the profile below.
        val accountLogin = isAccountLogin(context)
        accountInfo.isLogin = accountLogin
        if (!accountLogin) {
            return accountInfo
        }
        accountClient?.accountToken?.data?.apply {
            accountInfo.token = accessToken
            accountInfo.ssoid = ssoid
            accountInfo.deviceId = deviceId
        }
        val countDownLatch = CountDownLatch(1)
        // Hands the profile from the callback thread to this thread. A failed response leaves it
        // null, so the names stay unset.
        val infoRef = AtomicReference<AcAccountInfo?>(null)
        accountClient?.getAccountInfo(object : AcCallback<AcApiResponse<AcAccountInfo>> {
            override fun call(userInfo: AcApiResponse<AcAccountInfo>) {
                if (userInfo.isSuccess) {
                    infoRef.set(userInfo.data)
                }
                // Counts down on both success and failure, so a failed response ends the wait at
                // once instead of after the full timeout.
                countDownLatch.countDown()
            }
        })
        // Waits at most COUNT_DOWN_TIME seconds while holding this object's lock. On timeout, or
        // when accountClient is null and the callback never runs, the result keeps only the token
        // fields, with accountName and userName left null. A late callback does not touch the
        // object after it has been returned.
        countDownLatch.await(COUNT_DOWN_TIME, TimeUnit.SECONDS)
        infoRef.get()?.apply {
            accountInfo.accountName = accountName
            accountInfo.userName = userName
        }
        return accountInfo
    }

    @Synchronized
    override fun getSsoidSync(context: Context): String {
        LogUtil.debug(TAG, "getSsoidSync start")
        val ssoid = accountClient?.accountToken?.data?.ssoid ?: ""
        LogUtil.debug(TAG, "getSsoidSync end, ssoid:" + LogUtil.maskString(ssoid))
        return ssoid
    }

    @Synchronized
    override fun getTokenSync(context: Context): String {
        LogUtil.debug(TAG, "getTokenSync")
        // In sell mode the token comes from AccountAgent instead of the client, and only its
        // length is logged.
        if (AppStatusOwner.isSellMode()) {
            val sellToken = AccountAgent.getToken(context, "")
            LogUtil.debug(TAG, "getTokenSync sell model token: [${sellToken.length}]")
            return sellToken
        }
        val accessToken = accountClient?.accountToken?.data?.accessToken ?: ""
        LogUtil.debug(TAG, "getTokenSync, token:" + LogUtil.maskString(accessToken))
        return accessToken
    }

    @Synchronized
    override fun init(context: Context) {
        LogUtil.debug(TAG, "init start :$context")
        AcLogUtil.switchDebug(LogUtil.devMode)
        val accountConfig = AcAccountConfig.Builder()
            .setAppId(CONFIG_ID)
            .setAppKey(CONFIG_KEY)
            .setTimeout(LOGIN_TIMEOUT)
            .create()
        // Passing the application context keeps the manager from holding on to the caller's
        // possibly shorter-lived context.
        AcAccountManager.init(context.applicationContext, accountConfig)
        // The client is looked up with the same CONFIG_ID used to build the config. If this
        // returns null, every later client call in this class is skipped.
        accountClient = AcAccountManager.getClient(CONFIG_ID)
        accountClient?.switchEnv(0, false)
        if (AppStatusOwner.isSellMode()) {
            LogUtil.debug("AccountHelper", "sell model to init sdk")
            SellModeWrapperHelper.register(context)
        }
        LogUtil.debug(TAG, "init end")
    }

    @Synchronized
    override fun isAccountLogin(context: Context): Boolean {
        // Read from the manager, not the client, so this works even when accountClient is null.
        // Only LOGIN counts; a null or any other status gives false.
        val loginStatus: AccountLoginStatus? = AcAccountManager.getAccountLoginStatus()
        LogUtil.debug(TAG, "isAccountLogin  :$context, loginStatus: ${loginStatus?.name}")
        return loginStatus == AccountLoginStatus.LOGIN
    }

    @Synchronized
    override fun login(context: Context, force: Boolean, callback: AccountCallback) {
        LogUtil.debug(TAG, "login")
        // With force set to true the check is skipped and an SDK login always starts. Otherwise a
        // logged-in user is answered synchronously through getLoggedAccountInfo. That call can
        // block the caller's thread, while holding this lock, for up to COUNT_DOWN_TIME seconds.
        if (!force && isAccountLogin(context)) {
            LogUtil.debug(TAG, "login yes so return")
            callback.onSuccess(getLoggedAccountInfo(context))
            return
        }
        LogUtil.debug(TAG, "login begin")
        // Passes true where refresh passes false for the same call. A success chains into
        // getTimelyAccountInfo with the new token, and a failure forwards only the code.
        accountClient?.login(context, true, object : AcCallback<AcApiResponse<AcAccountToken>> {
            override fun call(loginResult: AcApiResponse<AcAccountToken>) {
                LogUtil.debug(TAG, "login end, code: " + loginResult.code)
                if (loginResult.isSuccess) {
                    getTimelyAccountInfo(loginResult.data, callback)
                } else {
                    callback.onFailed(loginResult.code)
                }
            }
        })
    }

    /**
     * Always returns false.
     */
    fun needDisplay(): Boolean = false

    @Synchronized
    override fun refresh(context: Context, refreshToken: Boolean, reqSign: Boolean) {
        if (refreshToken) {
            accountClient?.refreshToken(object : AcCallback<AcApiResponse<AcAccountToken>> {
                override fun call(refreshResult: AcApiResponse<AcAccountToken>) {
                    with(refreshResult) {
                        LogUtil.info(TAG, "refresh refreshToken, code: $code")
                    }
                }
            })
        }
        if (reqSign) {
            accountClient?.login(context, false, object : AcCallback<AcApiResponse<AcAccountToken>> {
                override fun call(reqSignResult: AcApiResponse<AcAccountToken>) {
                    with(reqSignResult) {
                        val loginResult = isSuccess
                        LogUtil.info(TAG, "refresh reqSignInAccount, code: $code, login: $loginResult")
                    }
                }
            })
        }
    }

    /**
     * Only TAG is used for logging here; the sell-mode log in init uses its own literal tag.
     * LOGIN_TIMEOUT goes into the SDK config, and COUNT_DOWN_TIME is in seconds because
     * getLoggedAccountInfo awaits with TimeUnit.SECONDS.
     */
    companion object {
        private const val TAG = "DomesticAccountLoginHelper"

        /**
         * config id
         */
        private const val CONFIG_ID = "YOUR_APP_ID"

        /**
         * config key
         */
        private const val CONFIG_KEY = "YOUR_APP_KEY"

        /**
         * 登陆超时
         */
        private const val LOGIN_TIMEOUT = 1000L

        /**
         * 最长等待三秒
         */
        private const val COUNT_DOWN_TIME = 3L

    }
}
