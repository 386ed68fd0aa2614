/*
 * Checks a key for updates and reports a version string or failure through UpdateCallback.
 */
package app.updater

interface UpdateChecker {
    fun reset()
    fun checkUpdate(key : String, callback : UpdateCallback)

    interface UpdateCallback {
        fun onUpdate(key : String, version : String)
        fun onFail(key : String, err : Throwable)
    }
}
