/*
 * Declares two error-code constants, 400 and 401, as companion members.
 */
package com.oplus.rensalia.settings.common

interface UpdateConfigErrorCode {
    companion object {
        const val ERROR_USER_NO_AGREE = 400
        const val ERROR_NO_INTERNET = 401
    }
}
