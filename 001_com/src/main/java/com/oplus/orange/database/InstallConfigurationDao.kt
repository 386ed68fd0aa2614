/*
 * Declares the Room operations on InstallConfigurationTable, which can hold several versions for
 * each id. The operations are a batch insert that replaces on conflict, a single-row delete, and
 * reads of either the newest version of every id or the newest row of one id.
 */
package com.oplus.orange.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.oplus.rensalia.orange.data.InstallConfiguration

@Dao
abstract class InstallConfigurationDao {

    /**
     * REPLACE overwrites any row whose key conflicts, and the transaction makes the whole list
     * succeed or fail together.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertInstallConfiguration(entities: List<InstallConfiguration>)

    @Transaction
    @Delete
    abstract fun deleteInstallConfiguration(entity: InstallConfiguration)

    /**
     * The subquery finds each id's highest version and the join keeps only the rows that match it;
     * for example, rows (a,1), (a,3) and (b,2) give (a,3) and (b,2).
     */
    @Query(
        """
        SELECT t1.*
        FROM InstallConfigurationTable t1
        INNER JOIN (
            SELECT id, MAX(version) AS max_version
            FROM InstallConfigurationTable
            GROUP BY id
        ) t2 ON t1.id = t2.id AND t1.version = t2.max_version
    """
    )
    abstract fun getAllNewConfiguration(): List<InstallConfiguration>

    /**
     * Returns every version of every id as a plain list.
     */
    @Query("SELECT * FROM InstallConfigurationTable")
    abstract fun getAllConfiguration(): List<InstallConfiguration>

    /**
     * Sorting by version in descending order with LIMIT 1 returns the newest row for the id, or
     * null if no row exists.
     */
    @Query(
        """
        SELECT * FROM InstallConfigurationTable
        WHERE id = :id
        ORDER BY version DESC
        LIMIT 1
    """
    )
    abstract fun getMaxVersionConfigurationById(id: String): InstallConfiguration?

}
