/*
 * Downloads several unit configs concurrently, checks each body against its ETag and saves it,
 * then returns a map from config id to whether it succeeded. updateUnitConfigs starts one async
 * task per download in ConfigDownloadThreadScope.CONFIG_DOWNLOAD. Each task fetches through
 * fetchConfigWithRetry and retryRequest, then writes the text through a shared ConfigUpdateStore.
 * That store fills the before and after config sets, which are diffed and recorded once every task
 * has finished. A Progress StateFlow is handed to the caller's updateProcess job for the whole
 * run, and that job is cancelled after all tasks complete.
 */
package com.oplus.rensalia.update.acdp.config

import android.content.Context
import com.oplus.rensalia.base.thread.ConfigDownloadThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.dump.ConfigChangeLogRecorder
import com.oplus.rensalia.configuration.dump.toDumpRecord
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.update.acdp.data.AcdpUpdateConfig
import com.oplus.rensalia.update.acdp.data.ConfigDownloadInfo
import com.oplus.rensalia.update.acdp.utils.OkHttpClientFactory
import dratelin.event.UpdateEvent
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request

internal class UnitConfigUpdateExecutor(
    private val context: Context,
    private val acdpUpdateConfig: AcdpUpdateConfig,
) {

    suspend fun updateUnitConfigs(
        event: UpdateEvent,
        overwrite: Boolean,
        downloadInfos: List<ConfigDownloadInfo>,
        errorTraces: MutableList<String>,
        updateProcess: (StateFlow<Progress>) -> Job
    ): Map<String, Boolean> {
        // An empty list returns at once, so no progress job is started and no diff is recorded.
        if (downloadInfos.isEmpty()) return emptyMap()

        val costStartTime = System.currentTimeMillis()
        val updateProgress = MutableStateFlow(Progress(0, ""))
        // The key sets come from ConcurrentHashMap because the parallel tasks may all write into
        // them through configStore.
        val beforeUpdateConfig: MutableSet<UnitConfig> = ConcurrentHashMap.newKeySet()
        val afterUpdateConfig: MutableSet<UnitConfig> = ConcurrentHashMap.newKeySet()
        val configStore = ConfigUpdateStore(context, beforeUpdateConfig, afterUpdateConfig)

        // The caller's job is started before any download so that it can observe every progress
        // update.
        val progressJob = updateProcess(updateProgress)
        val updateResultJobs = downloadInfos.map { downloadInfo ->
            ConfigDownloadThreadScope.CONFIG_DOWNLOAD.async {
                val remoteConfig = fetchConfigWithRetry(
                    downloadInfo.id, downloadInfo.downloadUrl, errorTraces
                )
                // finishCount grows when a fetch ends, whether it worked or not, and before
                // saving. With three infos it reaches 3 even if one fetch fails.
                updateProgress.update {
                    it.copy(finishCount = it.finishCount + 1, configId = downloadInfo.id)
                }
                when {
                    remoteConfig == null -> {
                        LogUtil.error(TAG, "updateUnitConfigs, fetch failed, " +
                                "id: ${downloadInfo.id}")
                        UpdateResult.Failure(downloadInfo.id, "Fetch failed")
                    }
                    // Saving is tried only for fetched text, and a false result from the store
                    // turns into a Failure.
                    !configStore.updateRemoteConfig(downloadInfo.unitType, remoteConfig, overwrite) -> {
                        LogUtil.error(TAG, "updateUnitConfigs, save failed, " +
                                "id: ${downloadInfo.id}")
                        UpdateResult.Failure(downloadInfo.id, "Save failed")
                    }
                    else -> UpdateResult.Success(downloadInfo.id)
                }
            }
        }
        val updateResult = updateResultJobs.awaitAll()
        progressJob.cancel()
        // The diff is recorded only after awaitAll, so both sets hold the changes from every task.
        ConfigChangeLogRecorder.recordConfigsDiff(
            preUpdateConfig = beforeUpdateConfig,
            postUpdateConfigs = afterUpdateConfig,
            record = event.toDumpRecord()
        )
        LogUtil.info(TAG, "updateUnitConfig, update cost " +
                "${System.currentTimeMillis() - costStartTime}ms")

        // If two infos share an id, associate keeps the result of the later one in list order.
        return updateResult.associate {
            when (it) {
                is UpdateResult.Success -> it.id to true
                is UpdateResult.Failure -> it.id to false
            }
        }
    }

    private suspend fun fetchConfigWithRetry(
        unitId: String,
        url: String,
        errorTraces: MutableList<String>,
    ): String? {
        val client = OkHttpClientFactory.getDefaultClient()
        LogUtil.debug(TAG, "fetch config: $unitId")
        // Each failed try adds one line to the shared errorTraces, with a 1-based try count.
        return retryRequest(acdpUpdateConfig.maxRetryCnt, { retryIndex, reason ->
            val reasonDesc = "fetch config fail: $reason, unitId: $unitId, tryCount: $retryIndex"
            LogUtil.warn(TAG, reasonDesc)
            errorTraces.add(reasonDesc)
        }) {
            val request = Request.Builder().url(url).build()
            val call = client.newCall(request)
            val response = OkHttpClientFactory.awaitResponseWithTimeout(call) ?:
                throw FetchConfigException("null response")
            response.use {
                when {
                    !it.isSuccessful -> throw FetchConfigException("http code: ${it.code}")
                    else -> {
                        // Surrounding quotes are removed, so "abc" becomes abc. A missing or empty
                        // ETag counts as a failed try.
                        val etag = it.header("ETag")?.trim('"').takeIf { it?.isNotEmpty() == true }
                            ?: throw FetchConfigException("missing etag")
                        // An ETag with a dash is treated as multipart and rejected, because it
                        // cannot be compared with the body's MD5.
                        if (etag.contains("-")) {
                            throw FetchConfigException("multipart etag can not use for hash check")
                        }

                        // The body is accepted only if its MD5 matches the ETag
                        val body = it.body?.bytes() ?: throw FetchConfigException("empty response body")
                        // md5Hex yields lowercase hex, so the comparison ignores case to also
                        // accept uppercase ETags.
                        if (!etag.equals(body.md5Hex(), ignoreCase = true)) {
                            throw FetchConfigException("etag mismatch")
                        } else {
                            // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                            String(body)
                        }
                    }
                }
            }
        }
    }

    private fun ByteArray.md5Hex(): String {
        val md5 = MessageDigest.getInstance("MD5")
        val mdBytes = md5.digest(this)
        // Each byte becomes two hex digits, so -1 prints as ff and a 16-byte digest gives 32
        // characters.
        return mdBytes.joinToString("") { "%02x".format(it) }
    }

    // Tries block at least once, each try limited to TIMEOUT_MS; returns null when every try fails
    private suspend fun <T> retryRequest(
        times: Int,
        onRequestError: (Int, String) -> Unit,
        block: suspend () -> T?
    ): T? {
        // With times = 0 or a negative value there is still one try. With times = 3 there are up
        // to three tries and no delay between them.
        repeat(max(1, times)) { tryCount ->
            try {
                val result = withTimeout(TIMEOUT_MS) { block() }
                // This return leaves retryRequest from inside the inline repeat, so any try that
                // does not throw ends the retries, even one that yields null.
                return result
            } catch (e: TimeoutCancellationException) {
                onRequestError.invoke(tryCount + 1, "timeout")
            } catch (e: IOException) {
                onRequestError.invoke(tryCount + 1, "io exception: ${e.message}")
            } catch (e: FetchConfigException) {
                onRequestError.invoke(tryCount + 1, e.message ?: "unknown error")
            }
        }
        return null
    }

    /**
     * configId holds the id of the most recently finished fetch, not a list of ids.
     */
    data class Progress(
        val finishCount: Int,
        val configId: String
    )

    sealed class UpdateResult {
        data class Success(val id: String) : UpdateResult()
        data class Failure(val id: String, val reason: String) : UpdateResult()
    }

    class FetchConfigException(message: String) : Exception(message)

    companion object {
        private const val TAG = "ConfigUpdateExecutor"
        /**
         * The limit applies to each try, so one config can take about maxRetryCnt × 5 s before it
         * gives up.
         */
        private const val TIMEOUT_MS = 5_000L
    }
}
