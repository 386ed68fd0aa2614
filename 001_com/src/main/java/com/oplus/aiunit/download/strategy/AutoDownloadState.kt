/*
 * Holds one snapshot of the automatic download record, as AutoDownloadUnitStore reads it from its
 * key-value store.
 */
package com.oplus.aiunit.download.strategy

data class AutoDownloadState (
    val state: Boolean = false, //下载结果
    val time: Long = 0, //下载结果更新时间
    val successTime: Long = 0, //下载成功时间，state为true才有值，初始0
    val code: Int = 0, //失败原因
    val hysteresisTime: Long = 0, //从最早一个计数更新开始，每累计一天，retryNum重置
    val num: Int = 0 //自动下载请求累计次数
)
