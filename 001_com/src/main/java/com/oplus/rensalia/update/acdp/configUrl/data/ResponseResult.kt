/*
 * Models a request outcome as a closed set of cases, so a when over ResponseResult can be
 * exhaustive. Every case carries a code, but only Success guarantees a non-null PushKey list; the
 * other cases leave data at its null default.
 */
package com.oplus.rensalia.update.acdp.configUrl.data

import com.oplus.rensalia.update.acdp.data.PushKey

sealed class ResponseResult(open val code: Int, open val data: List<PushKey>? = null) {
    companion object {
        const val INIT_CODE = -1
    }

    /**
     * Loading uses the same -1 as INIT_CODE, so its code alone cannot tell it apart from that
     * initial value.
     */
    object Loading: ResponseResult(-1) {
        override fun toString(): String {
            return "ResponseResult.Loading"
        }
    }
    data class Success(override val code: Int, override val data: List<PushKey>) : ResponseResult(code, data) {
        override fun toString(): String {
            return "ResponseResult.Success(code=$code, data=$data)"
        }
    }
    data class RetryAfter(override val code: Int, val retryAfter: String? = null) : ResponseResult(code) {
        override fun toString(): String {
            return "ResponseResult.RetryAfter(code=$code, retryAfter=$retryAfter)"
        }
    }
    data class Error (val exceptions: List<Exception> = emptyList(), override val code: Int, val errorMessage: String? = null): ResponseResult(code) {
        override fun toString(): String {
            return "ResponseResult.Error(exceptions=$exceptions, code=$code, errorMessage=$errorMessage)"
        }
    }
}
