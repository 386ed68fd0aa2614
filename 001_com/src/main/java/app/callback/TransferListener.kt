package app.callback

/**
 * Group events of the download engine.
 */
interface TransferListener {

    fun onPrepare()

    fun onStart()

    fun onProgress(totalSize: Long, downloadedSize: Long, speed: Long)

    fun onFinish()

    fun onSuccess()

    fun onFail(errorCode: Int, errorMsg: String?)

    fun onCancel()
}
