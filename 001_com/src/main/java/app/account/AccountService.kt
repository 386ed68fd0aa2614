/*
 * Defines the account operations: setup, login with the result delivered to an AccountCallback,
 * refresh, and direct reads of login state, ids and token.
 */
package app.account

import android.content.Context

interface AccountService {
    fun init(context: Context)

    fun login(context: Context, forceLogin: Boolean, callback: AccountCallback)

    /**
     * 刷新用户 登录状态 or token
     */
    fun refresh(context: Context, login: Boolean, force: Boolean)

    fun isAccountLogin(context: Context): Boolean

    /**
     * 获取设备id
     */
    fun getDeviceId(context: Context): String

    fun getTokenSync(context: Context): String

    fun getSsoidSync(context: Context): String
}
