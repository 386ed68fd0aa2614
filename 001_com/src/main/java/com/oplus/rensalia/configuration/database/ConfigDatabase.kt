/*
 * The Room database holding only configTable, at schema version 1.
 */
package com.oplus.rensalia.configuration.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        ConfigEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class ConfigDatabase : RoomDatabase() {
    /**
     * Room generates this implementation, which gives access to the DAO.
     */
    abstract fun configDao(): ConfigDao
}
