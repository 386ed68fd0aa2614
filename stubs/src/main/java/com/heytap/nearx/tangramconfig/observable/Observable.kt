/*
 * Stand-in for the cloud config SDK's stream com.heytap.nearx.tangramconfig.observable.Observable,
 * which no registry serves: a stream made by create, which its source feeds through invoke and
 * onError for as long as it lives; each subscriber hears every value and error from its
 * subscription on until it disposes (which also runs the stream's dispose action). A null value is
 * not delivered: the source reports its error itself. observeOn delivers on the scheduler's
 * threads, map transforms each value where it is delivered.
 */
package com.heytap.nearx.tangramconfig.observable

import java.util.concurrent.CopyOnWriteArrayList

class Observable<T> private constructor(private val attach: (Subscriber<T>) -> Disposable) {

    private class Subscriber<T>(val next: (T) -> Unit, val error: (Throwable) -> Unit)

    private val subscribers = CopyOnWriteArrayList<Subscriber<T>>()

    operator fun invoke(value: T) = subscribers.forEach { it.next(value) }

    fun onError(e: Throwable) = subscribers.forEach { it.error(e) }

    fun observeOn(scheduler: Scheduler): Observable<T> = Observable { s ->
        attach(Subscriber({ value -> scheduler.execute { s.next(value) } }, { e -> scheduler.execute { s.error(e) } }))
    }

    /** [S] is the type the caller reads each value as. */
    @Suppress("UNCHECKED_CAST")
    fun <S, R> map(transform: (S) -> R): Observable<R> = Observable { s ->
        attach(Subscriber({ value -> s.next(transform(value as S)) }, s.error))
    }

    fun subscribe(onNext: (T & Any) -> Unit, onError: (Throwable) -> Unit): Disposable {
        var source: Disposable? = null
        val disposable = Disposable { source?.dispose() }
        source = attach(Subscriber({ value -> if (!disposable.isDisposed && value != null) onNext(value) }, { e -> if (!disposable.isDisposed) onError(e) }))
        return disposable
    }

    companion object {
        fun <T> create(onSubscribe: OnSubscribe<T>, onDispose: () -> Unit): Observable<T> {
            lateinit var stream: Observable<T>
            stream = Observable { s ->
                stream.subscribers += s
                @Suppress("UNCHECKED_CAST")
                onSubscribe.call(s.next as kotlin.jvm.functions.Function1<T, Unit>)
                Disposable {
                    stream.subscribers -= s
                    onDispose()
                }
            }
            return stream
        }
    }
}
