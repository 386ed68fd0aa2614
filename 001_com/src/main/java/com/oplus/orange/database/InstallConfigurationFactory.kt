/*
 * Builds the install configuration Room database under a fixed file name, with write-ahead logging
 * and with invalidation shared across database instances in other processes. Queries and
 * transactions both run on the coroutine IO dispatcher.
 */
package com.oplus.orange.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

class InstallConfigurationFactory {

    companion object {

        private const val DATABASE_NAME = "install_configuration_database"
    }

    fun createDataBase(context: Context): InstallConfigurationDatabase {
        return Room.databaseBuilder<InstallConfigurationDatabase>(
            context, InstallConfigurationDatabase::class.java, DATABASE_NAME
        ).apply {
            enableMultiInstanceInvalidation()
            setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            // Both executors come from Dispatchers.IO, so Room's background work shares the
            // coroutine IO thread pool.
            setQueryExecutor(Dispatchers.IO.asExecutor())
            setTransactionExecutor(Dispatchers.IO.asExecutor())
        }.build()
    }
}
