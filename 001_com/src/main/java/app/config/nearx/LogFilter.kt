/*
 * Answers every log hook call with one test on the message format, where each level from verbose
 * to error gives the same answer. The test is a case-insensitive substring search for web URLs,
 * two version field names, this app's cache directory path or socket timeouts. The companion holds
 * the cache path and the test, so the path is resolved once and shared by all instances.
 */
package app.config.nearx

import com.oplus.rensalia.base.BaseApplication
import com.oplus.nearx.track.internal.utils.ILogHook

class LogFilter : ILogHook {
    companion object FilterRules {

        /**
         * Read once, when the companion is first used, so BaseApplication.getApplication() must
         * already work by then.
         */
        private val rensaliaCacheDir =
            BaseApplication.getApplication().applicationContext.cacheDir.absolutePath

        /**
         * Returns true for log lines that mention URLs, version fields,
         * the cache directory or socket timeouts.
         */
        @JvmStatic
        fun isNetworkOrCacheLog(tag: String, format: String): Boolean {
            val pass = format.contains("https://", true)
                    || format.contains("http://", true)
                    || format.contains("ota_version", true)
                    || format.contains("platform_os_version", true)
                    || format.contains(rensaliaCacheDir, true)
                    || format.contains("SocketTimeoutException", true)
            return pass
        }
    }

    /**
     * The vararg arguments are never inspected, so text passed only as arguments cannot change the
     * answer.
     */
    override fun v(tag: String, format: String, vararg obj: Any?): Boolean {
        return isNetworkOrCacheLog(tag, format)
    }

    override fun d(tag: String, format: String, vararg obj: Any?): Boolean {
        return isNetworkOrCacheLog(tag, format)
    }

    override fun i(tag: String, format: String, vararg obj: Any?): Boolean {
        return isNetworkOrCacheLog(tag, format)
    }

    override fun w(tag: String, format: String, vararg obj: Any?): Boolean {
        return isNetworkOrCacheLog(tag, format)
    }

    override fun e(tag: String, format: String, vararg obj: Any?): Boolean {
        return isNetworkOrCacheLog(tag, format)
    }
}
