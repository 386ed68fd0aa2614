/*
 * Configures DNS probing: off by default, with a domain remap table, a 3-second timeout and a
 * six-hour cache (21,600,000 ms).
 */
package com.oplus.rensalia.update.acdp.data

import androidx.annotation.Keep

@Keep
data class DnsProbeConfig(
    // 功能开关
    var enable: Boolean = false,

    // 域名映射表：Key=原始域名, Value=新域名
    var domainMap: Map<String, String> = emptyMap(),

    // dns探测的超时时间
    var timeoutMs: Long = 3000L,

    // dns探测的缓存有效期
    var minIntervalMs: Long = 6 * 60 * 60 * 1000L
)
