package app.stats

import com.oplus.wrapper.util.StatsEvent

/**
 * description: 此为数据上报描述
 */
data class DownloadStats(
    val oaxID: Int, // OAX ID
    val oaxVersion: Long, // OAX版本号
    val publishVersion: Long, // 服务版本号
    val eventType: Int, // 事件
    val statusCode: Int, // 状态码
    val duration: Long, // 时长
    val totalSize: Long, // 总大小
    val downloadSize: Long, // 下载到的大小
    val downloadType: Boolean, // 下载类型
    val network: Int, // 网络类型
    val temperature: Float, // 手机温度
    val battery: Int, // 电量
    val memory: Long, // 内存使用情况
    val download: Int = if (downloadType) 2 else 1, // 由下载类型换算的上报值
) : StatsRecord {

    /**
     * The atom reads fields by position, so the write order matters and differs from the
     * constructor order. network follows downloadSize, and download (true gives 2, false gives 1)
     * goes last in place of the Boolean downloadType.
     */
    override fun buildStatsEvent(): StatsEvent {
        return StatsEvent.newBuilder()
            .setAtomId(100267)
            .writeInt(oaxID) // OAX_ID
            .writeLong(oaxVersion) // OAX版本号
            .writeLong(publishVersion) // 服务版本号
            .writeInt(eventType) // 事件
            .writeInt(statusCode)
            .writeLong(duration) // 时长
            .writeLong(totalSize) // 总大小
            .writeLong(downloadSize) // 下载到的大小
            .writeInt(network) //网络类型
            .writeFloat(temperature) // 手机温度
            .writeInt(battery) // 电量
            .writeLong(memory) // 内存使用情况
            .writeInt(download) // 下载类型
            .usePooledBuffer()
            .build()
    }
}
