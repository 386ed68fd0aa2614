/*
 * Lazily builds one Room database per process, holding the PushKey table and built from the
 * application context so no Activity is retained. Later getInstance calls return the cached
 * instance without taking the lock.
 */
package com.oplus.rensalia.update.acdp.configUrl.model

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.oplus.rensalia.update.acdp.data.PushKey

@Database(entities = [PushKey::class], version = 1, exportSchema = false)
abstract class DataBase : RoomDatabase() {
    abstract fun pushKeyDao(): PushKeyDao

    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees an instance another thread has
         * published.
         */
        @Volatile
        private var INSTANCE: DataBase? = null

        fun getInstance(context: Context): DataBase {
            return INSTANCE ?: synchronized(this) {
                // Re-check under the lock so concurrent first calls share one database
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    DataBase::class.java,
                    "pushkey_database"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
