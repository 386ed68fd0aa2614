package app.aigc.data

/**
 * Fields are vars so one instance can be updated in place. The exception is downloadInfo, which is
 * fixed when the object is built.
 */
data class AIGCDetailData(

    var downloadState: Int = 1,

    var totalSize: Long = 0,

    var localSize: Long = 0,

    var needDownloadSize: Long = 0,

    var downloadedPercentage: Float = 0f,

    var versionState: Int = 0,

    var localEnable: Boolean = false,

    val downloadInfo: Pair<Boolean, Long>? = null,
    /**
     * 错误码
     */
    var errCode: Int = 0
) {

    override fun toString(): String {
        return "AIGCDetailData(downloadState=$downloadState, totalSize=$totalSize, localSize=$localSize, needDownloadSize=$needDownloadSize, downloadedPercentage=$downloadedPercentage, versionState=$versionState, localEnable=$localEnable, downloadInfo=$downloadInfo, errCode=$errCode)"
    }

    companion object {
    }
}
