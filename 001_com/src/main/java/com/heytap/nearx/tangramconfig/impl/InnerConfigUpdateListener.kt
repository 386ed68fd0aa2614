/*
 * Fans out config update events to registered listeners. Each public callback hands the event to a
 * matching private dispatch method on a background executor, so the caller never runs listener
 * code on its own thread. Each dispatch walks the listener list and swallows any throwable from
 * one listener so the others still get the event. Check-status, progress and after-update events
 * go to the ThreadUtil pool, while failures go through Scheduler's IO executor.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.TangramConfigCtrl
import com.heytap.nearx.tangramconfig.api.CheckUpdateStatus
import com.heytap.nearx.tangramconfig.api.IConfigUpdateListener
import com.heytap.nearx.tangramconfig.bean.CheckupdateInfo
import com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo
import com.heytap.nearx.tangramconfig.observable.Scheduler
import com.heytap.nearx.tangramconfig.util.ThreadUtil
import java.util.concurrent.CopyOnWriteArrayList

internal class InnerConfigUpdateListener(
  val controller: TangramConfigCtrl
) : IConfigUpdateListener {

  /**
   * The copy-on-write list lets pool threads iterate while listeners are being added without a
   * ConcurrentModificationException. Each loop sees a snapshot taken when it starts.
   */
  internal val updateListeners = CopyOnWriteArrayList<IConfigUpdateListener>()

  override fun addConfigUpdateListener(updateListener: IConfigUpdateListener) {
    // Duplicates are skipped, so a listener added twice still receives each event once.
    if (updateListeners != null && !updateListeners.contains(updateListener)) {
      updateListeners.add(updateListener)
    }
  }

  override fun onCheckUpdateStatus(status: CheckUpdateStatus) {
    ThreadUtil.executeInThreadPool { dispatchCheckUpdateStatus(status) }
  }

  private fun dispatchCheckUpdateStatus(status: CheckUpdateStatus) {
    for (item in updateListeners) {
      try {
        item.onCheckUpdateStatus(status)
      } catch (e: Throwable) {
      }
    }
  }

  override fun onConfigUpdateProgress(checkupdateInfo: CheckupdateInfo,
    configVersionInfo: ConfigVersionInfo
  ) {
    ThreadUtil.executeInThreadPool { dispatchConfigUpdateProgress(checkupdateInfo,
      configVersionInfo) }
  }

  private fun dispatchConfigUpdateProgress(checkupdateInfo: CheckupdateInfo,
    configVersionInfo: ConfigVersionInfo
  ) {
    for (item in updateListeners) {
      try {
        item.onConfigUpdateProgress(checkupdateInfo, configVersionInfo)
      } catch (e: Throwable) {
      }
    }
  }

  override fun onConfigUpdateAfter(state: ConfigVersionInfo) {
    ThreadUtil.executeInThreadPool { dispatchConfigUpdateAfter(state) }
  }

  private fun dispatchConfigUpdateAfter(state: ConfigVersionInfo) {
    for (item in updateListeners) {
      try {
        item.onConfigUpdateAfter(state)
      } catch (e: Throwable) {
      }
    }
  }

  override fun onConfigUpdateFailed(state: ConfigVersionInfo) {
    // Unlike the other three callbacks, failures are queued on the IO executor rather than the
    // ThreadUtil pool.
    Scheduler.executeIO { dispatchConfigUpdateFailed(state) }
  }

  private fun dispatchConfigUpdateFailed(state: ConfigVersionInfo) {
    for (item in updateListeners) {
      try {
        item.onConfigUpdateFailed(state)
      } catch (e: Throwable) {
      }
    }
  }


}
