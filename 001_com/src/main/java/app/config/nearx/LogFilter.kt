package app.config.nearx

import com.oplus.rensalia.base.BaseApplication
import com.oplus.nearx.track.internal.utils.e

class LogFilter : e {
    companion object {

        /**
         * Read once, when the companion is first used, so BaseApplication.application must already
         * be set by then.
         */
        private val rensaliaCacheDir =
            BaseApplication.application.applicationContext.cacheDir.absolutePath

        /**
         * Returns true for log lines that mention URLs, version fields,
         * the cache directory or socket timeouts.
         */
        @JvmStatic
        fun isNetworkOrCacheLog(tag: String, format: String): Boolean {
            // Every match ignores case; only the format string is checked, and the tag is not
            // used.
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
     * All five overrides share one rule, so changing isNetworkOrCacheLog changes every level at
     * once.
     */
    override fun a(tag: String, format: String, vararg obj: Any?): Boolean {
        return isNetworkOrCacheLog(tag, format)
    }

    override fun b(tag: String, format: String, vararg obj: Any?): Boolean {
        return isNetworkOrCacheLog(tag, format)
    }

    override fun c(tag: String, format: String, vararg obj: Any?): Boolean {
        return isNetworkOrCacheLog(tag, format)
    }

    override fun d(tag: String, format: String, vararg obj: Any?): Boolean {
        return isNetworkOrCacheLog(tag, format)
    }

    override fun e(tag: String, format: String, vararg obj: Any?): Boolean {
        return isNetworkOrCacheLog(tag, format)
    }
}
