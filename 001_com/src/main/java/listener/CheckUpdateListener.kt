package listener

/**
 * Told how a privacy or remote config check went: an error code, the resulting switch state, and
 * whether its UI is showing (1) or gone (0).
 */
interface CheckUpdateListener {
    fun onError(code: Int)

    fun onSwitch(status: Int)

    fun onUI(status: Int)
}
