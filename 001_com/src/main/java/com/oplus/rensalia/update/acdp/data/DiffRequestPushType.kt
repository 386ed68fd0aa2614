package com.oplus.rensalia.update.acdp.data

/**
 * 差分请求推送方式
 */
enum class DiffRequestPushType(val updateRange: Int) {
    /**
     * 全量配置请求
     */
    ALL_UPDATE(0),

    /**
     * 差分配置请求
     */
    DIFF_UPDATE(1),
}
