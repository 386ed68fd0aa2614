/*
 * Room data-access object for configTable. Each query is declared as an abstract "Inner" method. A
 * public wrapper logs the call and then delegates to it. The insertAll and insertByName methods
 * each run a delete followed by a batch insert inside one Room transaction, so a name's rows, or
 * the whole table, are swapped in a single step.
 */
package com.oplus.rensalia.configuration.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.oplus.rensalia.base.utils.LogUtil
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ConfigDao {

    @Query("SELECT * FROM configTable")
    abstract fun observeAllEntitiesInner(): Flow<List<ConfigEntity>>

    @Query("SELECT * FROM configTable")
    abstract fun getAllEntitiesInner(): List<ConfigEntity>

    @Query("SELECT COUNT(*) FROM configTable")
    abstract fun getRowCountInner(): Long

    /**
     * A name can own several rows, one per attribute, but this return type holds only one row.
     * Room maps only one row, or null when none match, and re-emits it whenever the table changes.
     */
    @Query("SELECT * FROM configTable WHERE name = :name")
    abstract fun getEntityFlowByNameInner(name: String): Flow<ConfigEntity?>

    /**
     * Clears every config row. insertAll calls this before reinserting the full set.
     */
    @Query("DELETE FROM configTable")
    @Transaction
    abstract fun deleteAllInner()

    @Query("DELETE FROM configTable WHERE name = :name")
    abstract fun deleteByNameInner(name: String)

    @Query("DELETE FROM configTable WHERE name IN (:names)")
    abstract fun deleteByNamesInner(names: List<String?>)

    @Query("SELECT * FROM configTable WHERE name = :name")
    abstract fun getEntityByNameInner(name: String): List<ConfigEntity>

    /**
     * REPLACE overwrites any existing row with the same (name, attribute_id) key instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertEntity(unit: ConfigEntity)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertEntities(entities: List<ConfigEntity>)

    fun observeAllEntities(): Flow<List<ConfigEntity>> {
        LogUtil.debug(TAG, "observeAllEntities")
        return observeAllEntitiesInner()
    }

    fun getAllEntities(): List<ConfigEntity> {
        LogUtil.debug(TAG, "getAllEntities")
        return getAllEntitiesInner()
    }

    fun getRowCount(): Long {
        LogUtil.debug(TAG, "getRowCount")
        return getRowCountInner()
    }

    fun getEntityFlowByName(name: String): Flow<ConfigEntity?> {
        LogUtil.debug(TAG, "getEntityFlowByName: $name")
        return getEntityFlowByNameInner(name)
    }

    fun getEntityByName(name: String): List<ConfigEntity> {
        LogUtil.debug(TAG, "getEntityByName $name")
        return getEntityByNameInner(name)
    }

    fun deleteByName(name: String) {
        LogUtil.debug(TAG, "deleteByName: $name")
        deleteByNameInner(name)
    }

    fun deleteAll() {
        LogUtil.debug(TAG, "deleteAll")
        deleteAllInner()
    }

    fun deleteByNames(names: List<String>) {
        LogUtil.debug(TAG, "deleteByNames: ${names.joinToString()}")
        deleteByNamesInner(names)
    }

    /**
     * These variants call the Inner methods through withDbRetry, so they skip the debug log that
     * the plain wrappers write.
     */
    fun deleteAllWithRetry() = withDbRetry { deleteAllInner() }

    fun deleteByNameWithRetry(name: String) = withDbRetry { deleteByNameInner(name) }

    fun insertEntitiesWithRetry(entities: List<ConfigEntity>) =
        withDbRetry { insertEntities(entities) }

    /**
     * Deletes the whole table, then inserts the new list in one transaction. Other readers never
     * see the empty table in between, and a failed insert rolls back the delete too. The method
     * must stay open so that Room can override it with the transactional version.
     */
    @Transaction
    open fun insertAll(entities: List<ConfigEntity>) {
        deleteAll()
        insertEntities(entities)
    }

    /**
     * Does the same replace as insertAll but only for one name's rows. Attributes missing from the
     * new list are removed rather than left stale.
     */
    @Transaction
    open fun insertByName(name: String, entities: List<ConfigEntity>) {
        deleteByName(name)
        insertEntities(entities)
    }

    companion object {
        private const val TAG = "ConfigDao"
    }
}
