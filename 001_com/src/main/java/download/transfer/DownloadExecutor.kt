/*
 * Issues HTTP GET requests through OkHttp, optionally ranged, and streams a response body into a
 * per-chunk file at the chunk's current offset. executeRequest stores the live Call on the
 * ChunkTask before blocking on it and clears it on an IOException. writeChunk clears it again in
 * its finally block and closes the body on every return path. writeChunk returns a Triple of
 * status, error code (0 when there is no error) and message. It advances chunkTask.pos as bytes
 * land, calls onStart once before reading and onProgress after each written buffer, and polls
 * chunkTask.status between reads to notice cancellation.
 */
package download.transfer

import app.storage.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.config.ChunkTask
import com.oplus.rensalia.download.engine.config.FileDownloadTask
import com.oplus.rensalia.downloadmanager.data.DownloadStatus
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.SocketException

/**
 * 下载执行器
 */
internal object DownloadExecutor {

    private const val TAG = "DownloadExecutor"

    /**
     * Error codes returned as the second element of writeChunk's Triple; success and cancellation
     * both use 0.
     */
    private const val ERROR_CODE_DEFAULT = 104

    private const val ERROR_CODE_SOFTWARE_BEGIN_ABORT = 100

    private const val ERROR_CODE_FULL_STORAGE = 107

    private const val ERROR_CODE_LENGTH_NOT_ENOUGH = 108

    private const val ERROR_CODE_POS_OVER_EXTEND = 109

    /**
     * 请求下载
     */
    fun executeRequest(
        client: OkHttpClient, url: String,
        range: String?, chunkTask: ChunkTask?,
    ): Pair<Response?, String?> {
        return try {
            val requestBuilder = Request.Builder().url(url)
            // A range such as "100-199" is sent as "bytes=100-199"; a null or empty range requests
            // the whole resource.
            if (!range.isNullOrEmpty()) {
                val rangeVal = "bytes=$range"
                requestBuilder.header("RANGE", rangeVal)
            }
            val call = client.newCall(requestBuilder.get().build())
            // Set before the blocking execute so the running call can be reached through the chunk
            // task.
            chunkTask?.call = call
            // Any HTTP status comes back as a Response here; only an IOException turns into a null
            // response with its message.
            Pair(call.execute(), null)
        } catch (e: IOException) {
            chunkTask?.call = null
            // A failure on a chunk already marked CANCELED is logged at debug level only; the
            // returned pair is the same either way.
            if (chunkTask?.status == DownloadStatus.CANCELED) {
                LogUtil.d(TAG, "request canceled. ${e::class.java.simpleName}")
            } else {
                LogUtil.w(TAG, "request fail. ${e::class.java.simpleName}")
            }
            Pair(null, e.message)
        }
    }

    /**
     * Errors while closing are logged and swallowed, so callers need no try block.
     */
    fun closeResponse(response: Response) {
        try {
            response.close()
        } catch (t: Throwable) {
            LogUtil.e(TAG, "close response err. $t")
        }
    }

    /**
     * 写入文件
     */
    fun writeChunk(
        fileTask: FileDownloadTask,
        chunkTask: ChunkTask,
        body: ResponseBody,
        onStart: (FileDownloadTask, ChunkTask) -> Unit,
        onProgress: (FileDownloadTask, ChunkTask) -> Unit,
    ): Triple<DownloadStatus, Int, String?> {
        try {
            val chunkFile = File(fileTask.getChunkFilePath(chunkTask.index))
            // A chunk file already holding exactly end - start + 1 bytes counts as done: for start
            // 0 and end 1023 that is 1024 bytes, and pos becomes 1024 without reading the body.
            if (chunkFile.exists() && chunkFile.length() == chunkTask.end - chunkTask.start + 1) {
                chunkTask.status = DownloadStatus.SUCCESS
                chunkTask.pos = chunkTask.end + 1
                LogUtil.i(TAG, "write $fileTask - $chunkTask exists and skip")
                return Triple(DownloadStatus.SUCCESS, 0, null)
            }
            // When pos already equals end + 1 and the body carries the full chunk, success is
            // returned without rewriting, unless the file task is paused.
            if (chunkTask.pos - 1 == chunkTask.end && body.contentLength() == chunkTask.end - chunkTask.start + 1 && !fileTask.paused) {
                LogUtil.i(TAG, "write $fileTask - $chunkTask no need repeat download")
                return Triple(DownloadStatus.SUCCESS, 0, null)
            }
            // 开始下载
            onStart(fileTask, chunkTask)
            // ----- 读取buffer -------
            val startTime = System.currentTimeMillis()
            // Buffer size comes from minBufferSize first, then from the actual file size, then
            // from the expected size, else 8192 bytes.
            val bufferSize = when {
                fileTask.minBufferSize > 0 -> fileTask.minBufferSize
                fileTask.actualFileSize > 0 -> {
                    FileDownloadTask.chunkSizeFor(fileTask.actualFileSize)
                }
                fileTask.expectFileSize > 0 -> {
                    FileDownloadTask.chunkSizeFor(fileTask.expectFileSize)
                }
                else -> {
                    8192    // 默认8k
                }
            }
            val buffer = ByteArray(bufferSize)
            val length = body.contentLength()
            // The body must cover exactly the rest of the chunk: with start 0, end 1023 and pos
            // 512, length must be 512.
            if (chunkTask.pos + length != (chunkTask.end + 1)) {
                val error =
                    "write request expect ${chunkTask.end - chunkTask.pos + 1} but get $length"
                LogUtil.e(TAG, error)
                return Triple(DownloadStatus.FAIL, ERROR_CODE_LENGTH_NOT_ENOUGH, error)
            }
            // 剩余可用空间
            val filesAvail = FileUtil2.getAvailableStorageSize()
            LogUtil.d(
                TAG,
                "write $fileTask - $chunkTask begin read buffer $bufferSize. download $length avail storage $filesAvail"
            )
            // 检查可用空间
            if (filesAvail != null && filesAvail < length) {
                val error =
                    "write avail storage $filesAvail < $length"
                LogUtil.e(TAG, error)
                return Triple(DownloadStatus.FAIL, ERROR_CODE_FULL_STORAGE, error)
            }
            // 循环下载
            var status = DownloadStatus.SUCCESS
            var raf: RandomAccessFile?
            val fileDir =
                File(fileTask.getTempDir())
            // Creates the temp directory tree so the chunk file can be opened in it.
            if (!fileDir.exists()) {
                fileDir.mkdirs()
            }
            body.byteStream().use { input ->
                raf = RandomAccessFile(fileTask.getChunkFilePath(chunkTask.index), "rw")
                raf?.use {
                    // Offsets are relative to the chunk start: pos 612 in a chunk starting at 100
                    // writes from byte 512 of the chunk file.
                    it.seek(chunkTask.pos - chunkTask.start)  // 跳转到文件指针的位置
                    var len: Int
                    while (input.read(buffer).also { n -> len = n } != -1) {
                        // Cancellation is seen once per read, so it takes effect at the next
                        // buffer boundary and the just-read buffer is not written.
                        if (chunkTask.status != DownloadStatus.CANCELED) {
                            it.write(buffer, 0, len)
                            // 记录下载指针
                            chunkTask.pos += len
                            // 记录下载进度
                            onProgress(fileTask, chunkTask)
                        } else {
                            // 主动取消下载
                            LogUtil.d(TAG, "write stop by cancel")
                            status = DownloadStatus.CANCELED
                            break
                        }
                    }
                }
            }
            val endTime = System.currentTimeMillis()
            LogUtil.d(
                TAG,
                "write $fileTask - $chunkTask end. ${body.contentLength()} cost ${endTime - startTime} status = $status"
            )
            // Status is SUCCESS when the stream ends normally, or CANCELED when the loop broke on
            // cancellation.
            return Triple(status, 0, null)
        } catch (t: Throwable) {
            // While the chunk is marked CANCELED, any throwable is reported as a cancellation with
            // code 0 and no message.
            if (chunkTask.status == DownloadStatus.CANCELED) {
                LogUtil.d(TAG, "write canceled. ${t::class.java.simpleName}")
                return Triple(DownloadStatus.CANCELED, 0, null)
            }
            val error = "write $fileTask - $chunkTask failed. ${t.message}"
            // A pos beyond end + 1 means more bytes were counted than the chunk holds; resetting
            // pos to start makes the next write seek to offset 0 of the chunk file.
            if (chunkTask.pos > chunkTask.end + 1) {
                LogUtil.e(TAG, "write $chunkTask length invalid! so clear cache.")
                // 清理缓存
                chunkTask.pos = chunkTask.start
                return Triple(DownloadStatus.FAIL, ERROR_CODE_POS_OVER_EXTEND, error)
            }
            // A SocketException whose message contains "Software" gets its own code; every other
            // throwable gets the default code.
            val errorCode = if (t is SocketException && t.message?.contains("Software") == true) {
                ERROR_CODE_SOFTWARE_BEGIN_ABORT
            } else {
                ERROR_CODE_DEFAULT
            }
            LogUtil.e(TAG, "$error --> errorCode: $errorCode")
            return Triple(DownloadStatus.FAIL, errorCode, error)
        } finally {
            // release
            chunkTask.call = null
            // Runs for the skip paths and the early failures as well, so the body is closed on
            // every return.
            try {
                body.close()
            } catch (t: Throwable) {
                LogUtil.e(TAG, "write $chunkTask close body fail. $t")
            }
        }
    }
}
