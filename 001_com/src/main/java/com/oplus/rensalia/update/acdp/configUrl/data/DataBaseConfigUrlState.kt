/*
 * Gives each stored config URL state a fixed integer status, 0 or 1.
 */
package com.oplus.rensalia.update.acdp.configUrl.data

// 数据库ConfigUrl状态
enum class DataBaseConfigUrlState(val status: Int) {
    NEED_UPDATE(0 /*需要请求后端更新数据*/),
    NO_NEED_UPDATE(1 /*当前数据都全量或者持续需要处理的数据*/)
}
