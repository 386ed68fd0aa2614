/*
 * Declares the Room database with one table of CallStatCacheEntity rows at schema version 1, using
 * DateConverter for date fields and exposing CallStatDao.
 */
package com.oplus.rensalia.statistical.dbHelper.manager

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import callstat.cache.CallStatDao
import callstat.cache.DateConverter
import app.callstat.CallStatCacheEntity

@Database(entities = [CallStatCacheEntity::class], version = 1, exportSchema = false)
@TypeConverters(DateConverter::class)
abstract class StatDatabase : RoomDatabase() {
    abstract fun statDao(): CallStatDao
}
