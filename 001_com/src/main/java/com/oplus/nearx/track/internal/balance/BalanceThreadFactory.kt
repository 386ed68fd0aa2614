/*
 * Names each balance worker thread after the manager's appId, so threads of different apps can be
 * told apart.
 */
package com.oplus.nearx.track.internal.balance

import java.util.concurrent.ThreadFactory

/**
 * @Description balance线程池创建工厂
 */
class BalanceThreadFactory(private val trackBalanceManager: TrackBalanceManager) : ThreadFactory {
    override fun newThread(runnable: Runnable?): Thread {
        return Thread(runnable, "track_balance_task_${trackBalanceManager.appId}")
    }
}
