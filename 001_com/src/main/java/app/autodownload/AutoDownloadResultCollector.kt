/*
 * Keeps a rolling log of auto-download algorithm results in the "autoDownloadResult" key-value
 * module and reports it as a tracking event about once per 24 hours. Each call to
 * trackAutoDownloadResult reads the stored string through getResultData and parses it. It appends
 * the new record only while fewer than 100 are held, then rewrites the whole string. Next it
 * compares the stored last-upload time with the clock. When a day has passed and records exist, it
 * sends the string through the supplied TrackDataSink, deletes the stored records and stamps the
 * new upload time.
 */
package app.autodownload

import android.util.Log
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.third.dcs.data.AutoDownloadResultTrack
import com.oplus.okvrw.OKVRW
import tracking.TrackDataSink

object AutoDownloadResultCollector {

    private const val TAG = "RensaLia-AutoDownloadResultCollector"
    private const val MODULE_NAME = "autoDownloadResult"
    private const val KEY_RESULT_DATA = "resultData"
    private const val KEY_LAST_UPLOAD_TIME = "lastUploadTime"
    private const val ONE_DAY = 86400000L
    private const val INDEX_TAG = "index_tag"
    private const val INDEX_DATA = "index_data"
    private const val QUALITY_INDEX = "quality_index"
    private const val AI_SYS_QUALITY = "ai_sys_quality"

    /**
     * 缓存以 result_downloadStartTime_interval| 的形式拼接保存，每一项代表：
     * 1. result: 本次下载算法结果
     * 2. downloadStartTime: 本次下载算法开始时间
     * 3. interval: 能力拉起到本次记录的耗时，能力拉起时间为 0 时为 -1
     *
     * @param result 本次下载算法结果
     * @param startTime 能力拉起时间
     * @param downloadStartTime 本次下载算法开始时间
     */
    @Suppress("MagicNumber")
    fun trackAutoDownloadResult(
        result: Int, downloadStartTime: Long, startTime: Long, trackManager: TrackDataSink
    ) {
        // getResultData strips the trailing '|', so the split below yields no empty final item
        // from the separator.
        val cachedData = getResultData()
        // 如果缓存字符串为空，则为空列表
        val resultDataList = if (cachedData.isBlank()) {
            emptyList()
        } else {
            // 按 '|' 分割出每一项，再按 '_' 分割成 AutoDownloadResultTrack，格式不正确的项被忽略
            cachedData.split("|").mapNotNull { item ->
                val parts = item.split("_")
                if (parts.size == 3) {
                    val r = parts[0].toIntOrNull()
                    val dst = parts[1].toLongOrNull()
                    val i = parts[2].toLongOrNull()
                    if (r != null && dst != null && i != null) {
                        AutoDownloadResultTrack(result = r, downloadStartTime = dst, interval = i)
                    } else null
                } else null
            }
        }
        // The cache is rebuilt only from successfully parsed items, so a malformed entry is
        // dropped the next time the string is rewritten.
        val mutableResultDataList = resultDataList.toMutableList()

        // 如果缓存条数小于 100，则将当前结果加入缓存
        if (mutableResultDataList.size < 100) {
            val rw = OKVRW.getRW(MODULE_NAME)
            // Example: with cache "1_1000_50|", result 2, downloadStartTime 2000 and startTime 0,
            // the interval is -1 and the stored string becomes "1_1000_50|2_2000_-1|".
            val interval = if (startTime != 0L) System.currentTimeMillis() - startTime else -1L
            val sb = StringBuilder()
            // 将缓存中的所有数据以 result_downloadStartTime_interval| 的形式拼接到 sb 中
            for (item in mutableResultDataList) {
                sb.append(item.result).append("_")
                    .append(item.downloadStartTime).append("_")
                    .append(item.interval).append("|")
            }
            // 拼接当前数据
            sb.append(result).append("_")
                .append(downloadStartTime).append("_")
                .append(interval)
                .append("|")
            rw.putString(KEY_RESULT_DATA, sb.toString())
        }

        // 检查是否需要上传数据，时间间隔为24小时
        val lastUploadTime = OKVRW.getRW(MODULE_NAME).getLong(KEY_LAST_UPLOAD_TIME, 0L)
        // With no upload time stored, the default of 0 makes the very first call eligible to
        // upload at once.
        if (System.currentTimeMillis() - lastUploadTime >= ONE_DAY) {
            val resultData = getResultData()
            val data = resultData.takeIf { it.isNotBlank() }?.let {
                mapOf(INDEX_TAG to "AutoDownloadResultCollector", INDEX_DATA to it)
            }
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d(TAG, "trackAutoDownloadResultInternal: data=$data")
            }
            // When nothing is cached, data is null, so neither the removal nor the time stamp
            // happens and the day check passes again on the next call.
            data?.let {
                trackManager.trackEvent(QUALITY_INDEX, AI_SYS_QUALITY, it)
                OKVRW.getRW(MODULE_NAME).remove(KEY_RESULT_DATA)
                OKVRW.getRW(MODULE_NAME).putLong(KEY_LAST_UPLOAD_TIME, System.currentTimeMillis())
            }
        }
    }

    /**
     * Returns the cached record string without its final separator, or an empty string when
     * nothing is stored.
     */
    fun getResultData(): String {
        val rw = OKVRW.getRW(MODULE_NAME)
        // 获取原始缓存字符串
        val rawData = rw.getString(KEY_RESULT_DATA, "") ?: ""

        // 去掉末尾的分隔符
        return if (rawData.isNotEmpty() && rawData.endsWith("|")) rawData.dropLast(1) else rawData
    }
}
