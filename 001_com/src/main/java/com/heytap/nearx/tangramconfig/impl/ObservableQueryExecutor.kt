/*
 * Turns a config query into an observable that delivers results when the config's trace reports a
 * state worth sending. A query registers this executor as an observer of the trace. The trace then
 * calls invoke with each new state, and the subscribe hook checks the state at subscription time.
 * Both paths end in invokeAndSet, which pushes the config code through the observable and so
 * triggers the mapped query on the IO scheduler.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.TangramConfigCtrl
import com.heytap.nearx.tangramconfig.bean.EntityQueryParams
import com.heytap.nearx.tangramconfig.bean.isExist
import com.heytap.nearx.tangramconfig.bean.isFailed
import com.heytap.nearx.tangramconfig.bean.isSuccess
import com.heytap.nearx.tangramconfig.observable.Observable
import com.heytap.nearx.tangramconfig.observable.OnErrorSubscriber
import com.heytap.nearx.tangramconfig.observable.OnSubscribe
import com.heytap.nearx.tangramconfig.observable.Scheduler
import com.heytap.common.Logger as Logger2
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.functions.Function1

internal class ObservableQueryExecutor<T>(private val cloudConfig: TangramConfigCtrl,
  configCode: String
) : QueryExecutor<T>(cloudConfig, configCode), (Int) -> Unit, OnErrorSubscriber {

  private val trace = cloudConfig.trace(configCode)

  /**
   * Set once any event fires. invoke uses it so that loaded or failed states trigger only the
   * first delivery, while success or exception states deliver every time.
   */
  private val firedEvent = AtomicBoolean(false)

  private val observable: Observable<String>

  init {
    observable = Observable.create(object : OnSubscribe<String> {
      override fun call(subscriber: Function1<String, Unit>) {
        val state = trace.state
        when {
          // Once the controller is initialized, a new subscriber gets the local result at once if
          // the config exists or failed. Otherwise it waits for invoke.
          cloudConfig.isInitialized() -> {
            if (state.isExist() || state.isFailed())
              invokeAndSet("onConfigSubscribed, fireEvent user localResult ${trace.errorInfo()}")
          }
          state.isSuccess() || state.isFailed() ->
            invokeAndSet("onConfigSubscribed, fireEvent with netResult ${state}")
          else -> {
            Logger2.debug(cloudConfig.logger, TAG, "onConfigSubscribed, wait for Init ...")
          }
        }
      }
    }, {
      // On dispose, the executor stops observing the trace, so later state changes no longer
      // re-run the query.
      trace.unregisterObserver(this@ObservableQueryExecutor)
      Logger2.debug(cloudConfig.logger, TAG, "onDisposed, unregister current observable ... ")
    })
  }

  override fun invoke(state: Int) {
    if (state.isSuccess() || trace.isException(state)) {
      invokeAndSet("onConfigChanged, fireEvent with state: ${trace.errorInfo()}...")
      return
    }

    if (cloudConfig.isInitialized() && !firedEvent.get()) {
      // When fire-until-fetched is set, an existing local copy is not delivered, and delivery
      // waits for a success state.
      if (state.isExist() && !cloudConfig.getFireUntilFetched()) {
        invokeAndSet("onConfigLoaded, fireEvent for first time, state: ${trace.errorInfo()}")
      } else if (state.isFailed()) {
        invokeAndSet("onConfigFailed, fireEvent for first time, " + "state: ${trace.errorInfo(true)}")
      } else {
        Logger2.debug(cloudConfig.logger, TAG, "onConfigStateChanged,  need not fireEvent, " + "state: ${trace.errorInfo()}")
      }
    } else {
      Logger2.debug(cloudConfig.logger, TAG, "onConfigStateChanged,  needn't fireEvent, state: ${trace.errorInfo()}")
    }
  }

  private fun invokeAndSet(message: String) {
    observable.invoke(configCode)
    firedEvent.set(true)
    Logger2.debug(cloudConfig.logger, TAG, message)
  }

  override fun <R> queryEntities(queryParams: EntityQueryParams, adapter: IDataWrapper): R {
    trace.registerObserver(this@ObservableQueryExecutor)
    return observable.observeOn(Scheduler.io()).map<String?, Any?> { _ ->
      realQuery<Any?>(queryParams, adapter)?.also {
        // A File result with an empty name counts as no match. It is reported through onError and
        // mapped to null.
        if (it is File && it.name.isEmpty()) {
          onError(IllegalStateException("未匹配到符合条件的文件"))
          return@map null
        }
        return@map it
      }
      onError(IllegalStateException("未匹配到符合条件的数据"))
      return@map null

    } as R

  }

  override fun onError(e: Throwable) {
    observable.onError(e)
  }
}
