/*
 * Receives an account request's outcome: account data, or a failure code.
 */
package app.account

import com.oplus.rensalia.third.account.data.AccountInfo

interface AccountCallback {
    fun onSuccess(data: AccountInfo)

    fun onFailed(code: Int)
}
