/*
 * Keeps the app running in the background while at least one reason asks for it. It uses the
 * background-running client on Android 15 and later, and the older freeze manager before that.
 * Freeze events arrive through onEvents and are handled under this object's lock, with one entry
 * per reason in activeEvents. The Android 15+ callbacks take the same lock to record the request
 * id and to clear the pending event. A keep-alive for a reason not requested in the last ten
 * minutes starts a request. A release that leaves no other reason keeping alive cancels it.
 */
package com.oplus.rensalia.dratelin.subscriber

import android.app.Application
import app.event.AIEvent
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.ApiVersionUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.app.IOplusProtectConnection
import com.oplus.app.OplusHansFreezeManager
import com.oplus.osense.OsenseResEventClient
import com.oplus.osense.task.BgRunningCallback
import org.koin.core.component.KoinComponent
import dratelin.event.FreezeEvent

class FreezeSubscriber : EventSubscriber, KoinComponent {

  private val latestEvents = hashMapOf<EventId, AIEvent>()
  private val activeEvents = hashMapOf<String, FreezeEvent>()
  /**
   * Id reported by the Android 15+ client for the running request. It is -1 until reported and
   * after cancellation, and cancelKeepAlive reads it.
   */
  private var requestId = -1
  private var currentEvent: FreezeEvent? = null

  override fun observable(): Array<EventId> {
    return arrayOf(EventId.FREEZE)
  }

  override fun onEvents(events: List<AIEvent>) {
    // Only the first event of a batch is handled.
    val event = events.firstOrNull() ?: return
    when {
      event.eventId == EventId.FREEZE && event is FreezeEvent -> {
        onReceiveFreezeEvent(event)
      }

      else -> {
        latestEvents[event.eventId] = event
      }
    }
  }

  @Synchronized
  private fun onReceiveFreezeEvent(event: FreezeEvent) {
    LogUtil.debug(TAG, "onReceiveFreezeEvent: $event")
    if (event.keepAlive) {
      // A forced keep-alive with no keep-alive in effect drops all entries and requests nothing.
      if (activeEvents.values.none { it.keepAlive } && event.forceStop) {
        LogUtil.warn(TAG, "onReceiveFreezeEvent: no need request keep alive")
        activeEvents.clear()
        return
      }
      if (event.forceStop) {
        // Removing the entry defeats the ten-minute check below, so a forced event here always
        // requests again.
        activeEvents.remove(event.reason)
      }
      // A keep-alive for the same reason requested within the last 10 minutes is still in effect.
      val sameReasonActiveEvent = activeEvents.values.find {
        it.keepAlive && it.reason == event.reason
            && (System.currentTimeMillis() - it.timestamp < 10 * 60 * 1000)
      }
      // Example: a keep-alive for reason x at minute 0 sends a request. Another x at minute 5
      // finds it and is ignored. Another x at minute 11, past 600000 ms, requests again and
      // replaces the entry.
      if (sameReasonActiveEvent == null) {
        requestUnfreeze(
            BaseApplication.getApplication(),
            event.reason,
            event.mode,
        )
        // The entry is recorded even when the request threw, since requestUnfreeze catches and
        // logs every Throwable.
        activeEvents[event.reason] = event
      }
    } else {
      if (activeEvents.isEmpty()) {
        return
      }
      // Example: with keep-alives a and b active, releasing a only overwrites a's entry with the
      // release. Releasing b then finds no other keep-alive, so it cancels and clears everything.
      if (activeEvents.values.any { it.keepAlive && it.reason != event.reason }) {
        activeEvents[event.reason] = event
      } else {
        cancelKeepAlive(BaseApplication.getApplication(), event.reason)
        activeEvents.clear()
      }
    }
  }

  private fun requestUnfreeze(application: Application, reason: String, mode: Int) {
    try {
      if (ApiVersionUtils.isAndroid15OrLater) {
        // Held so that a cancellation with result code 10101 can dispatch it again as a new event.
        currentEvent = FreezeEvent(mode, reason, true)
        LogUtil.info(TAG, "keepAlive $reason V")
        OsenseResEventClient.getInstance().startBackgroundRunning(
            application,
            mode,
            object : BgRunningCallback() {
              override fun cancelRunningTaskInfo(id: Int, resultCode: Int) {
                super.cancelRunningTaskInfo(id, resultCode)
                LogUtil.info(TAG, "unfreeze $reason cancel: $id, $resultCode")
                // Uses the same monitor as onReceiveFreezeEvent. The pending event is taken under
                // the lock and dispatched only after the lock is released.
                val pending = synchronized(this@FreezeSubscriber) {
                  requestId = -1
                  currentEvent.also { currentEvent = null }
                }
                pending?.let {
                  if (resultCode == 10101) {
                    val event = FreezeEvent(it.reason, it.mode, it.keepAlive, true)
                    val eventScheduler = getKoin().get<EventScheduler>()
                    eventScheduler.dispatchPending(arrayListOf(event))
                  }
                }
              }

              override fun requestRunningTaskInfo(id: Int, resultCode: Int) {
                super.requestRunningTaskInfo(id, resultCode)
                // An id of -1 is not stored, so any earlier id stays in place.
                if (id != -1) {
                  synchronized(this@FreezeSubscriber) {
                    requestId = id
                  }
                }
                LogUtil.info(TAG, "unfreeze $reason request: $id, $resultCode")
              }
            },
        )
      } else {
        LogUtil.info(TAG, "unfreeze $reason U")
        // Results of this call are only logged; no state is updated from them.
        OplusHansFreezeManager.getInstance().keepBackgroundRunning(
            application,
            reason,
            true,
            object : IOplusProtectConnection.Stub() {
              override fun onSuccess() {
                LogUtil.info(TAG, "unfreeze onSuccess")
              }

              override fun onError(code: Int) {
                LogUtil.info(TAG, "unfreeze onError $code")
              }

              override fun onTimeout() {
                LogUtil.info(TAG, "unfreeze onTimeout")
              }
            },
        )
      }
    } catch (t: Throwable) {
      LogUtil.error(TAG, "unfreeze $reason err. ${t.message}")
    }
  }

  private fun cancelKeepAlive(application: Application, reason: String) {
    try {
      if (ApiVersionUtils.isAndroid15OrLater) {
        // Without a reported id, nothing is stopped on Android 15+. requestId is reset only by the
        // cancellation callback, not here.
        if (requestId >= 0) {
          LogUtil.info(TAG, "cancel $reason id =  $requestId")
          OsenseResEventClient.getInstance().stopBackgroundRunning(application, requestId)
        }
      } else {
        LogUtil.info(TAG, "cancel $reason U")
        OplusHansFreezeManager.getInstance().keepBackgroundRunning(
            application,
            reason,
            false,
            object : IOplusProtectConnection.Stub() {
              override fun onSuccess() {
                LogUtil.info(TAG, "cancel onSuccess")
              }

              override fun onError(code: Int) {
                LogUtil.info(TAG, "cancel onError $code")
              }

              override fun onTimeout() {
                LogUtil.info(TAG, "cancel onTimeout")
              }
            },
        )
      }
    } catch (t: Throwable) {
      LogUtil.error(TAG, "cancel $reason err. ${t.message}")
    }
  }

  companion object {
    private const val TAG = "AIFreeze"
  }
}
