/*
 * Provides a logging hook that discards both its tag and its exception.
 */
package crypto2

object LogUtil2 {
    /**
     * 空实现，不输出任何日志
     */
    fun log(tag: String = "TLog", t: Exception) {
    }
}
