/*
 * A Room database holding only the InstallConfiguration table at schema version 1. It registers
 * ConfigurationConverter so that list and pair fields are stored as text, and it exposes the DAO
 * through installConfigurationDao.
 */
package com.oplus.orange.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.oplus.rensalia.orange.data.InstallConfiguration

@TypeConverters(value = [ConfigurationConverter::class])
@Database(entities = [InstallConfiguration::class], version = 1, exportSchema = false)
abstract class InstallConfigurationDatabase : RoomDatabase() {

    abstract fun installConfigurationDao(): InstallConfigurationDao

}
