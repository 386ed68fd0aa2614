package app.download.task

import com.oplus.rensalia.download.engine.data.InternetType
import com.oplus.rensalia.downloadmanager.data.AIFile

/**
 * description: 任务信息
 */
data class TaskInfo(
    val groupName: String, // 组名
    val downloadType: Boolean, // 下载类型标记
    val progressFreq: Long = 2000L, // 刷新间隔
    val retryTime: Int = 3, // 下载重试次数
    val priority: Int, // 下载优先级
    val files: List<AIFile>, // 当前下载组包含的文件列表
    val downloadUrlMap: Map<Int, String>, // 下载地址列表
    val allowedTypes: MutableList<InternetType>, // 允许下载的网络
)
