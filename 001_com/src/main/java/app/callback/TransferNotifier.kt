package app.callback

/**
 * Per-file events of the download engine, keyed by file version and file id.
 */
interface TransferNotifier {

    fun notifyStart(version: Int, fileId: String)

    fun notifyPause(version: Int, fileId: String)

    fun notifyStatus(version: Int, status: Int, fileId: String)

    fun notifyProgress(fileId: String, version: Int, currentSize: Long, totalSize: Long, speed: Long)

    fun notifyError(version: Int, fileId: String)

    fun notifyRetry(version: Int, fileId: String, path: String, resumable: Boolean)

    fun notifyCancel(version: Int, fileId: String)
}
