/*
 * Answers account events sent through the delegate, giving back a Bundle wrapped in a Pack, or an
 * AccountPack for account details. A status query reports 1 when sell or debug mode is on, and
 * otherwise reports whether the injected AccountService says an account is logged in. An authorize
 * request in either mode answers 1 at once through the caller's IAICallback binder. Outside those
 * modes it starts a login whose callbacks write into the same Bundle `ret`, send it through the
 * binder, and then finish the LoginActivity if the pack carried one.
 */
package com.oplus.aiunit.account

import android.content.ContextWrapper
import android.os.Bundle

import app.account.AccountCallback
import app.account.AccountService

import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.delegate.AccountPack
import com.oplus.rensalia.delegate.AuthorizePack
import com.oplus.rensalia.delegate.DelegateProcessor
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.third.account.data.AccountInfo
import com.oplus.aiunit.toolkits.IAICallback

import org.koin.core.component.inject

class AuthorizeProcessor : DelegateProcessor {

    /**
     * Resolved lazily by Koin on first access, so the lookup only happens once an event actually
     * needs the account service.
     */
    private val loginImplWrapper: AccountService by inject()

    /**
     * Must stay equal to the processor string LoginActivity puts in its Stamp, which is how
     * authorize requests reach this class.
     */
    override val name: String = "ai::processor::account"

    override fun process(pack: Pack, stamp: Stamp): Pack {
        val data = pack.data
        val ret = Bundle()

        LogUtil.debug(TAG, "process ${stamp.event}")

        when (stamp.event) {
            "ai::value::get_authorize_status" -> {
                LogUtil.debug(TAG, "process, getAuthorize status")
                // Either mode flag reports 1 without asking the account service.
                if (AppStatusOwner.isSellMode() || AppStatusOwner.isDebugMode()) {
                    ret.putInt("ai::key::authorize_status", 1)
                } else {
                    if (!loginImplWrapper.isAccountLogin(BaseApplication.getApplication())) {
                        ret.putInt("ai::key::authorize_status", 0)
                    } else {
                        ret.putInt("ai::key::authorize_status", 1)
                    }
                }
                // Set for both status outcomes, so a 0 status still comes with a no-error code.
                ret.putInt("package::error_code", ErrorCode.kErrorNone.value())
            }
            "ai::event::get_account" -> {
                val token = loginImplWrapper.getTokenSync(BaseApplication.getApplication())
                val ssoid = loginImplWrapper.getSsoidSync(BaseApplication.getApplication())
                val deviceId = loginImplWrapper.getDeviceId(BaseApplication.getApplication())
                // Returns early with the three values fetched synchronously, so this branch puts
                // nothing in `ret`, not even an error code.
                return AccountPack(
                    token,
                    ssoid,
                    deviceId
                )
            }
            else -> {
                val testEnv = AppStatusOwner.isSellMode() || AppStatusOwner.isDebugMode()
                // Any event that is neither the test-mode nor the normal authorize case falls
                // through both checks and gets an empty Bundle.
                if (testEnv && stamp.event == "ai::value::authorize") {
                    LogUtil.debug(TAG, "process isTestEnv getAuthorize status")
                    // If the caller passed no binder, the listener stays null and no one is told
                    // the result.
                    val onResultListener = data.getBinder("ai::key::ai_callback")
                    val iOnResult: IAICallback? =
                        onResultListener?.let { IAICallback.Stub.asInterface(onResultListener) }
                    // This path writes no error code, only the status.
                    ret.putInt("ai::key::authorize_status", 1)
                    iOnResult?.onCall(ret)
                } else if (stamp.event == "ai::value::authorize") {
                    LogUtil.debug(TAG, "process do authorize")
                    val onResultListener = data.getBinder("ai::key::ai_callback")
                    // Defaults to false when the caller did not set it, and is handed to login as
                    // is.
                    val status = data.getBoolean("ai::key::authorize_status", false)
                    val activity: LoginActivity? = (pack as? AuthorizePack)?.activity as? LoginActivity
                    // An AuthorizePack that carries a LoginActivity supplies it as the context;
                    // any other pack falls back to the application.
                    val contextWrapper: ContextWrapper = activity ?: BaseApplication.getApplication()

                    loginImplWrapper.login(contextWrapper, status, object : AccountCallback {
                        override fun onFailed(errorCode: Int) {
                            LogUtil.error(TAG, "onFailed: $errorCode")

                            ret.putInt("ai::key::authorize_status", 0)
                            // The failure code from the account service is passed through
                            // unchanged.
                            ret.putInt("ai::key::authorize_result_code", errorCode)

                            // Catches a failing remote call so that `activity?.release()` below
                            // still runs and the activity is not left open.
                            runCatching {
                                // A dead binder is skipped rather than called.
                                if (onResultListener != null && onResultListener.isBinderAlive) {
                                    val onResultListener: IAICallback? =
                                        IAICallback.Stub.asInterface(onResultListener)
                                    onResultListener?.onCall(ret)
                                }
                            }.exceptionOrNull()?.let {
                                LogUtil.error(TAG, "IAccountListener onFailed E: ${it.message}")
                            }
                            activity?.release()
                        }

                        override fun onSuccess(accountInfo: AccountInfo) {
                            LogUtil.debug(TAG, "onSuccess: $accountInfo")
                            // A success callback whose account is not logged in is reported as a
                            // failure with code 10010.
                            if (accountInfo.isLogin) {
                                ret.putInt(
                                    "ai::key::authorize_status",
                                    1
                                )
                            } else {
                                ret.putInt(
                                    "ai::key::authorize_status",
                                    0
                                )
                                ret.putInt(
                                    "ai::key::authorize_result_code",
                                    LoginErrorCode.ERROR_CODE_LOGIN_FAIL
                                )
                            }

                            runCatching {
                                if (onResultListener != null && onResultListener.isBinderAlive) {
                                    val onResultListener: IAICallback? =
                                        IAICallback.Stub.asInterface(onResultListener)
                                    onResultListener?.onCall(ret)
                                }
                            }.exceptionOrNull()?.let {
                                LogUtil.error(TAG, "IAccountListener onSuccess E: ${it.message}")
                            }
                            activity?.release()
                        }
                    })
                    // Written right after login is started, without waiting for either callback.
                    ret.putInt("package::error_code", ErrorCode.kErrorNone.value())
                }
            }
        }
        return Pack(ret)
    }

    /**
     * TAG is public, so other classes can read it.
     */
    companion object {
        const val TAG = "AuthorizeProcessor"
    }
}
