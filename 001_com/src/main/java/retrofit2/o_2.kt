/*
 * Retrofit callback that resumes a suspended coroutine with the whole Response, whatever its
 * status code, or with the failure throwable. Callers must check for success themselves.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package retrofit2

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellableContinuationImpl

class o_2(
    a: CancellableContinuationImpl<Any?>,
) : Callback<Any?> {
    @JvmField
    val a: CancellableContinuation<Any?> = a

    override fun onFailure(call: Call<Any?>, t: Throwable) {
        a.resumeWithException(t)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        a.resumeWith(Result.success(response))
    }
}
