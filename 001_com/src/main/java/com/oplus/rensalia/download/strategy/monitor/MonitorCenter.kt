/*
 * Runs a shared set of JobMonitors for one download job. It starts them together, and stops them
 * together when the job finishes or any monitor reports an unmet condition. Two atomic flags hold
 * the state: monitoring guards against a second start, and notified, read by
 * CenterMonitorCallback, lets only the first report through.
 */
package com.oplus.rensalia.download.strategy.monitor

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 监视中心，用于管理所有的监视器，
 * 在指定的监视器触发是，由监视中心通知callback：
 *  {@link MonitorCallback#onConditionNotSatisfied(String)}该函数中返回具体的触发监视器
 *
 */
class MonitorCenter(private val monitors: List<JobMonitor>) {
    private val monitoring = AtomicBoolean(false)
    val notified = AtomicBoolean(false)

    companion object {
        private const val TAG = "MonitorCenter"
    }

    /**
     * 开始监视， 允许重复调用，在已经进入监视状态时，将忽略当前调用
     *
     * @param downloadContext 下载上下文
     * @param monitorCallback 外部回调
     */
    fun startMonitoring(
        downloadContext: DownloadContext,
        monitorCallback: MonitorCallback
    ) {
        // getAndSet makes a repeated start a no-op until stopMonitors clears the flag.
        if (monitoring.getAndSet(true)) {
            LogUtil.info(TAG, "monitorJobIfNeeded:already monitored")
            return
        }
        LogUtil.info(TAG, "monitorJobIfNeeded: begin monitoring")
        if (monitors.isEmpty()) {
            LogUtil.warn(TAG, "startMonitoring:monitors empty")
            return
        }
        // Reset before starting so that a fresh run can report again.
        notified.set(false)
        val callback = CenterMonitorCallback(this@MonitorCenter, monitorCallback)
        monitors.forEach {
            it.startMonitoring(callback)
        }
    }

    /**
     * 通知监视中心当前监视任务下载结束
     */
    fun notifyJobFinished() {
        if (!monitoring.get()) {
            LogUtil.info(TAG, "notifyJobFinished:no monitor")
            return
        }
        stopMonitors()
    }

    fun stopMonitors() {
        monitors.forEach {
            it.stopMonitoring()
        }
        monitoring.set(false)
    }
}
