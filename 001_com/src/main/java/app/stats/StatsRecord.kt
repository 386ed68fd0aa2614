package app.stats

import com.oplus.wrapper.util.StatsEvent

/**
 * description: 存放数据的对象类
 */
interface StatsRecord {
    /**
     * Each implementation sets its own atom ID and writes its fields in a fixed order.
     */
    fun buildStatsEvent(): StatsEvent

    // 此为 常量对象
    companion object
}
