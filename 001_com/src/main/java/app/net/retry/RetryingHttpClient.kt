package app.net.retry

import com.oplus.rensalia.base.utils.LogUtil
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class RetryingHttpClient {

    @JvmField
    var client: OkHttpClient? = null

    /**
     * Proceeds again with the same request, at most three times, while the response is not successful.
     */
    class RetryInterceptor : Interceptor {
        companion object

        /**
         * Not read by [intercept]; each call keeps its own retry count, so the limit of three
         * applies per request.
         */
        @JvmField
        var retryCount = 0

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            var response = chain.proceed(request)
            var attempts = 0
            // Non-2xx responses are retried; starting from zero, at most four calls are made.
            while (!response.isSuccessful && attempts < 3) {
                attempts++
                LogUtil.warn("RetryInterceptor", "intercept ${request.url} retry $attempts")
                // Close the failed response before proceeding again so its connection is released.
                if(response.body != null){
                    response.close()
                }
                response = chain.proceed(request)
            }
            return response
        }


    }

}
