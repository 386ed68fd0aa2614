/*
 * Room DAO for pushkey_table, where each row carries a status. Rows are written as NEED_UPDATE
 * through the replace methods and later switched to NO_NEED_UPDATE by id. The composite methods
 * are transactions, so their delete and insert commit together or not at all.
 */
package com.oplus.rensalia.update.acdp.configUrl.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.oplus.rensalia.update.acdp.configUrl.data.DataBaseConfigUrlState
import com.oplus.rensalia.update.acdp.data.PushKey

@Dao
interface PushKeyDao {
    /**
     * REPLACE overwrites any stored row that conflicts with an incoming one instead of failing the
     * insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPushKey(pushKey: PushKey)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAllPushKeys(pushKeys: List<PushKey>)

    /**
     * Ordering by id keeps the returned list stable across calls.
     */
    @Query("SELECT * FROM pushkey_table ORDER BY id")
    @Transaction
    fun getAllPushKeys(): List<PushKey>

    @Query("SELECT * FROM pushkey_table WHERE status = :status ORDER BY id")
    @Transaction
    fun getPushKeysByStatus(status: Int): List<PushKey>

    @Transaction
    fun getPushKeysByStatusZero(): List<PushKey> {
        return getPushKeysByStatus(DataBaseConfigUrlState.NEED_UPDATE.status)
    }

    /**
     * Returns how many rows were removed; ids with no matching row are skipped.
     */
    @Query("DELETE FROM pushkey_table WHERE id IN (:ids)")
    fun deleteKeysByIds(ids: List<String>): Int

    @Query("DELETE FROM pushkey_table")
    fun deleteAllPushKeys()

    /**
     * Returns the number of rows changed, so ids that are not stored add nothing to the count.
     */
    @Query("UPDATE pushkey_table SET status = :status WHERE id IN (:ids)")
    fun updateStatusByIds(ids: List<String>, status: Int): Int

    /**
     * 全量更新 - 清空表后基于传入列表生成数据，每条数据的状态设置为0
     */
    @Transaction
    fun replaceAllPushKeys(newKeys: List<PushKey>) {
        // 清空表
        deleteAllPushKeys()

        // Whatever status the caller supplied is discarded: a key passed in as NO_NEED_UPDATE is
        // stored as NEED_UPDATE.
        val statusZeroData = newKeys.map { it.copy(status = DataBaseConfigUrlState.NEED_UPDATE.status) }
        insertAllPushKeys(statusZeroData)
    }

    /**
     * 部分更新 - 根据传入数据列表进行替换
     * 若数据库中存在相同id数据则删除，然后将传入数据加入，所有传入数据的状态设置为0
     */
    @Transaction
    fun replacePartialKeys(newKeys: List<PushKey>) {
        // 提取所有需要更新的id
        val idsToUpdate = newKeys.map { it.id }

        // 删除数据库中相同id的数据
        deleteKeysByIds(idsToUpdate)

        // 批量插入传入的数据并设置状态为0
        val statusZeroData = newKeys.map {
            // Rows whose ids are absent from newKeys keep their current status.
            it.copy(status = DataBaseConfigUrlState.NEED_UPDATE.status)
        }
        insertAllPushKeys(statusZeroData)
    }

    @Transaction
    fun updateStatusOneByIds(ids: List<String>): Int {
        return updateStatusByIds(ids, DataBaseConfigUrlState.NO_NEED_UPDATE.status)
    }
}
