/*
 * Stand-in for the cloud config SDK's stream com.heytap.nearx.tangramconfig.observable.Observable,
 * which no registry serves: each subscription reads its source once and delivers the value, or the
 * error (a missing value counts as one), on the chosen scheduler or else on the caller's thread.
 */
package com.heytap.nearx.tangramconfig.observable

class Observable<T>(private val source: () -> T?, private val scheduler: Scheduler? = null) {

    fun observeOn(scheduler: Scheduler): Observable<T> = Observable(source, scheduler)

    fun subscribe(onNext: (T & Any) -> Unit, onError: (Throwable) -> Unit): Disposable {
        val disposable = Disposable()
        val task = Runnable {
            val value = try {
                source()
            } catch (e: Throwable) {
                if (!disposable.isDisposed) onError(e)
                return@Runnable
            }
            if (disposable.isDisposed) return@Runnable
            if (value == null) onError(NoSuchElementException("no value")) else onNext(value)
        }
        scheduler?.execute(task) ?: task.run()
        return disposable
    }
}
