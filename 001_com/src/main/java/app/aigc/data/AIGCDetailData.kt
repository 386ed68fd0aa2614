/*
 * Holds one item's download and version status as a mutable data class. The companion builds a new
 * instance from an old one, changing only the state, progress and download info.
 */
package app.aigc.data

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

    /**
     * Lists every constructor property by hand, so a new property must be added here too before it
     * shows up in logs.
     */
    override fun toString(): String {
        return "AIGCDetailData(downloadState=$downloadState, totalSize=$totalSize, localSize=$localSize, needDownloadSize=$needDownloadSize, downloadedPercentage=$downloadedPercentage, versionState=$versionState, localEnable=$localEnable, downloadInfo=$downloadInfo, errCode=$errCode)"
    }

    companion object {
        /**
         * A copy of [old] with the new state, progress and download info.
         */
        @JvmStatic
        fun clone(old: AIGCDetailData, state: Int, percentage: Float, info: Pair<Boolean, Long>?): AIGCDetailData {
            // copy keeps totalSize, localSize, needDownloadSize, versionState, localEnable and
            // errCode from old.
            return old.copy(downloadState = state, downloadedPercentage = percentage, downloadInfo = info)
        }

        /**
         * Gives the same result as clone. Both are static, so Java callers can call them on the
         * class.
         */
        @JvmStatic
        fun create(old: AIGCDetailData, state: Int, percentage: Float, info: Pair<Boolean, Long>?): AIGCDetailData {
            return clone(old, state, percentage, info)
        }
    }
}
