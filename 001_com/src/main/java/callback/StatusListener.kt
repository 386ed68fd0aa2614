/*
 * Callbacks reporting an update's start, errors, warnings and finished new version.
 */
package callback

/**
 * 更新回调
 */
interface StatusListener {
    fun notifyStart(msg: String)
    fun notifyError(msg: String)
    fun notifyUpdate(
        updatePack: String?,
        newVersion: String,
    )
    fun notifyWarning(msg: String)
}
