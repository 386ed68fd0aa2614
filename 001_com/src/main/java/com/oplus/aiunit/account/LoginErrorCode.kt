/*
 * Holds the code reported when login succeeds but no account is logged in.
 */
package com.oplus.aiunit.account

object LoginErrorCode {
    const val ERROR_CODE_LOGIN_FAIL = 10010
}
