package com.oplus.rensalia.download.strategy.monitor

/**
 * 监视条件不满足回调接口
 *
 */
interface MonitorCallback {
    /**
     * 监视条件不满足时回调该函数，由外部决定后续行为
     *
     * @param tag 触发的监视器标识
     */
    fun onConditionNotSatisfied(tag: String)
}
