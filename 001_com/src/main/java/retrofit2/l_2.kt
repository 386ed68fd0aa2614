/*
 * Runs a Retrofit service method by building an OkHttpCall for each invocation and passing it to a
 * subclass. a_2 returns the CallAdapter result directly. c_2 and b run as suspend methods: they
 * take the caller's continuation from the last argument and enqueue the call with a callback that
 * resumes a cancellable continuation. They then return either the result or COROUTINE_SUSPENDED.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package retrofit2

import com.oplus.rensalia.download.manager.task.TaskCallbackAdapter
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.probeCoroutineSuspended
import kotlinx.coroutines.CancellableContinuationImpl
import okhttp3.Call
import okhttp3.ResponseBody

abstract class l_2<ResponseT, ReturnT>(
    @JvmField val a: RequestFactory,
    @JvmField val b: Call.Factory,
    @JvmField val c: Converter<ResponseBody, ResponseT>,
) : ServiceMethod<ReturnT>() {
    /**
     * Each invocation gets a new OkHttpCall built from the stored request factory, call factory
     * and converter; the subclass's c decides what invoke returns.
     */
    override fun invoke(args: Array<Any?>): ReturnT {
        val requestContext = OkHttpCall(a, args, b, c)
        return c(requestContext, args) as ReturnT
    }

    /**
     * Gets the call for this invocation and the raw arguments, and returns the value invoke hands
     * back, which for the suspend subclasses may be COROUTINE_SUSPENDED.
     */
    abstract fun c(context: OkHttpCall<ResponseT>, args: Array<Any?>): Any?

    class a_2<ResponseT, ReturnT>(
        config: RequestFactory,
        callFactory: Call.Factory,
        converter: Converter<ResponseBody, ResponseT>,
        @JvmField val d: CallAdapter<ResponseT, ReturnT>,
    ) : l_2<ResponseT, ReturnT>(config, callFactory, converter) {
        // Non-suspending path: whatever the CallAdapter builds from the call is returned
        // unchanged.
        override fun c(context: OkHttpCall<ResponseT>, args: Array<Any?>): Any? {
            return d.adapt(context)
        }
    }

    class c_2<ResponseT>(
        config: RequestFactory,
        callFactory: Call.Factory,
        converter: Converter<ResponseBody, ResponseT>,
        @JvmField val d: CallAdapter<ResponseT, retrofit2.Call<ResponseT>>,
    ) : l_2<ResponseT, Any?>(config, callFactory, converter) {

        /**
         * Suspend path that yields the full Response, non-2xx ones included, because o_2 resumes
         * with the Response as received.
         */
        override fun c(context: OkHttpCall<ResponseT>, args: Array<Any?>): Any? {
            val call = d.adapt(context) as retrofit2.Call<Any?>
            // Kotlin passes a suspend function's continuation as its last parameter, so args must
            // be non-empty here.
            val suspendContext = args[args.size - 1] as Continuation<Any?>
            try {
                // Inlined form of suspendCancellableCoroutine, resumed with the whole response
                val cancellableContinuation = CancellableContinuationImpl(suspendContext.intercepted(), 1)
                // The handler is attached before enqueue, so a cancellation that arrives while the
                // request is in flight reaches a handler holding this call.
                cancellableContinuation.invokeOnCancellation(
                    `KotlinExtensions$awaitResponse$$inlined$suspendCancellableCoroutine$lambda$1`(
                        call
                    )
                )
                call.enqueue(o_2(cancellableContinuation))
                // getResult returns COROUTINE_SUSPENDED if the callback has not run yet, which
                // makes the caller suspend. If the callback already resumed, the value comes back
                // at once, and a failure is thrown and caught below.
                val result = cancellableContinuation.getResult()
                if (result === COROUTINE_SUSPENDED) {
                    // Notifies coroutine debug probes that the caller is suspending.
                    probeCoroutineSuspended(suspendContext)
                }
                return result
            } catch (e: Exception) {
                // Exceptions from enqueueing or from an already-failed result go through
                // KotlinExtensions.suspendAndThrow with the continuation rather than escaping
                // invoke directly.
                return KotlinExtensions.suspendAndThrow(e, suspendContext)
            }
        }
    }

    class b<ResponseT>(
        config: RequestFactory,
        callFactory: Call.Factory,
        converter: Converter<ResponseBody, ResponseT>,
        @JvmField val d: CallAdapter<ResponseT, retrofit2.Call<ResponseT>>,
    ) : l_2<ResponseT, Any?>(config, callFactory, converter) {
        @JvmField
        val e: Boolean = false

        /**
         * Same suspend protocol as c_2; the flag e selects which callback and cancellation handler
         * are used.
         */
        override fun c(context: OkHttpCall<ResponseT>, args: Array<Any?>): Any? {
            val call = d.adapt(context) as retrofit2.Call<Any?>
            val suspendContext = args[args.size - 1] as Continuation<Any?>
            try {
                if (e) {
                    val cancellableContinuation = CancellableContinuationImpl(suspendContext.intercepted(), 1)
                    cancellableContinuation.invokeOnCancellation(
                        `KotlinExtensions$await$$inlined$suspendCancellableCoroutine$lambda$2`(call)
                    )
                    call.enqueue(n_2(cancellableContinuation))
                    val result = cancellableContinuation.getResult()
                    if (result === COROUTINE_SUSPENDED) {
                        probeCoroutineSuspended(suspendContext)
                    }
                    return result
                } else {
                    val cancellableContinuation = CancellableContinuationImpl(suspendContext.intercepted(), 1)
                    cancellableContinuation.invokeOnCancellation(
                        `KotlinExtensions$await$$inlined$suspendCancellableCoroutine$lambda$1`(call)
                    )
                    // With e false, as declared, the continuation is given to TaskCallbackAdapter
                    // as the enqueue callback.
                    call.enqueue(TaskCallbackAdapter(cancellableContinuation))
                    val result = cancellableContinuation.getResult()
                    if (result === COROUTINE_SUSPENDED) {
                        probeCoroutineSuspended(suspendContext)
                    }
                    return result
                }
            } catch (e: Exception) {
                // Same exception routing as in c_2.
                return KotlinExtensions.suspendAndThrow(e, suspendContext)
            }
        }
    }
}
