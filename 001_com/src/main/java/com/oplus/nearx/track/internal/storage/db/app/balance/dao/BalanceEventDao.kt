package com.oplus.nearx.track.internal.storage.db.app.balance.dao

import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness
import app.record.EventRecord

/**
 * Per-app balance bookkeeping: for each event time, how many logs were created and how many were
 * uploaded. Realtime, hash and all other upload types each keep their own table.
 */
internal interface BalanceEventDao {

    /**
     * 清除过期的平衡数据
     */
    fun cleanOverdueBalance()

    /**
     * 查询实时日志的创建数量和上报数量的缓存表
     */
    fun queryRealtimeCompleteness(): List<BalanceRealtimeCompleteness>?

    /**
     * 查询除实时及哈希日志外的创建数量和上报数量的缓存表
     */
    fun queryCompleteness(): List<BalanceCompleteness>?

    /**
     * 插入上报数量到缓存表
     *
     * @param uploadType 数据类型
     * @param eventTime 事件时间戳
     * @param uploadNum 上报数量
     */
    fun insertUploadCount(uploadType: Int, eventTime: Long, uploadNum: Long)

    /**
     * 从缓存表移除数据
     */
    fun removeBalance(list: List<EventRecord>?)

    /**
     * Same contract as the other two queries, for hash log counts.
     */
    fun queryHashCompleteness(): List<BalanceHashCompleteness>?

    /**
     * 插入创建数量到缓存表
     * @param uploadType 数据类型
     * @param eventTime 事件时间戳
     * @param createNum 创建数量
     */
    fun insertCreateCount(uploadType: Int, eventTime: Long, createNum: Long)
}
