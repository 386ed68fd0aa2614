/*
 * Retrofit callback that resumes a suspended coroutine with the response body when the raw HTTP
 * status is 2xx. Any other status resumes it with an HttpException, and transport failures resume
 * it with their throwable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package retrofit2

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellableContinuationImpl

class n_2(
    a: CancellableContinuationImpl<Any?>,
) : Callback<Any?> {
    @JvmField
    val a: CancellableContinuation<Any?> = a

    override fun onFailure(call: Call<Any?>, t: Throwable) {
        a.resumeWithException(t)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.rawResponse.isSuccessful) {
            a.resumeWith(Result.success(response.body))
        } else {
            a.resumeWithException(HttpException(response))
        }
    }
}
