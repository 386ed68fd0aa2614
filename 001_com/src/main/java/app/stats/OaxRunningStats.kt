package app.stats

import com.oplus.wrapper.util.StatsEvent

data class OaxRunningStats(
    val oaxID: Int, // OAX ID
    val oaxVersion: Long, // OAX版本号
    val caller: String, // 调用者包名
    val processName: String, // 调用者进程名
    val event: Int, // 事件
    val eventType: Int, // 事件类型
    val duration: Long, // 时间
    val errorCode: Int,
    val temperature: Float, // 手机温度
    val battery: Int, // 电量
    val memory: Long, // 内存使用情况
) : StatsRecord {
    /**
     * event is written first, and caller and processName come before oaxID. The atom reads fields
     * by position, so keep this order when adding or moving fields.
     */
    override fun buildStatsEvent(): StatsEvent {
        return StatsEvent.newBuilder()
            .setAtomId(100266)
            .writeInt(event) // 事件
            .writeString(caller) // 调用者包名
            .writeString(processName) // 调用者进程名
            .writeInt(oaxID) // OAX ID
            .writeLong(oaxVersion) // OAX版本号
            .writeInt(eventType)
            .writeInt(errorCode) // 错误码
            .writeLong(duration) // 时间
            .writeFloat(temperature) // 手机温度
            .writeInt(battery) // 电量
            .writeLong(memory) // 内存使用情况
            .usePooledBuffer()
            .build()
    }
}
