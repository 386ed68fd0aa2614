/*
 * Maps request failures to HTTP status codes: 403 and 429 cover client-side problems, while 500,
 * 502 and 504 cover server-side ones.
 */
package com.oplus.rensalia.update.acdp.data

enum class ErrorCode(val code: Int) {

    /**
     * 请求端口数据参数不合法
     */
    REQUEST_CLIENT_DATA_INVALID(403),

    /**
     * 请求端口过于频繁
     */
    REQUEST_CLIENT_TOO_FREQUENT(429),

    /**
     * 服务器配置出错
     */
    REQUEST_SERVER_ERROR(500),

    /**
     * 服务器无响应
     */
    REQUEST_SERVER_UNAVAILABLE(502),

    /**
     * 服务器请求超时
     */
    REQUEST_SERVER_TIME_OUT(504),
}
