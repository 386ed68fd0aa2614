/*
 * Callback taking a status code and message, returning a Boolean.
 */
package com.oplus.aiunit.schedule

// 回调接口
interface TaskStatusListener {
    fun onStatus(code: Int, message: String): Boolean
}
