/*
 * Concrete Room database for a single table, call_stat_cache, whose rows hold frequency and
 * duration values keyed by id, version, date and hour. createOpenHelper plugs an anonymous
 * RoomOpenHelper.Delegate into the configured SQLite helper factory. That delegate creates, drops
 * and validates the table and passes lifecycle events to any registered callbacks. The
 * invalidation tracker watches the same table, and clearAllTables empties it off the main thread.
 * statDao hands out one lazily built CallStatDaoImpl per database instance, guarded by
 * double-checked locking on a volatile field.
 */
package com.oplus.rensalia.statistical.dbHelper.manager;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import callstat.cache.CallStatDao;
import callstat.cache.CallStatDaoImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StatDatabase_Impl extends StatDatabase {
    /**
     * Volatile so that the unlocked null check in statDao sees a fully built object; it is only
     * assigned inside the synchronized block there.
     */
    public volatile CallStatDaoImpl statDao;

    @Override // androidx.room.RoomDatabase
    @NonNull
    public final SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration configuration) {
        // Schema version 1; the first hash string passed after the delegate must stay identical to
        // the literal written into room_master_table in createAllTables, so a table change means
        // updating the statement, both hashes and the version together.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                // The composite primary key allows one row per id, version, date and hour
                // combination, so a second insert with the same four values conflicts with the
                // existing row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `call_stat_cache` (`id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `date` TEXT NOT NULL, `hour` INTEGER NOT NULL, `frequency` INTEGER NOT NULL, `duration` INTEGER NOT NULL, PRIMARY KEY(`id`, `version`, `date`, `hour`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE with the fixed id 42 keeps exactly one identity row even if
                // creation runs again.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6c590a5342faa99a5ffe1c14d624af36')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                // Only the data table is dropped; the master table row is left for createAllTables
                // to overwrite.
                db.execSQL("DROP TABLE IF EXISTS `call_stat_cache`");
                // mCallbacks is null when no callbacks were registered, so every loop over it is
                // guarded.
                if (StatDatabase_Impl.this.mCallbacks != null) {
                    for (RoomDatabase.Callback callback : StatDatabase_Impl.this.mCallbacks) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
                if (StatDatabase_Impl.this.mCallbacks != null) {
                    for (RoomDatabase.Callback callback : StatDatabase_Impl.this.mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // The open database is stored before the tracker is initialised and before
                // callbacks run, so both can already use it.
                StatDatabase_Impl.this.mDatabase = db;
                StatDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (StatDatabase_Impl.this.mCallbacks != null) {
                    for (RoomDatabase.Callback callback : StatDatabase_Impl.this.mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(@NonNull SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
                // Expected columns: the primary-key positions 1 to 4 follow the order of the
                // PRIMARY KEY clause, and 0 marks a column outside the key.
                HashMap hashMap = new HashMap(6);
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("version", new TableInfo.Column("version", "INTEGER", true, 2, null, 1));
                hashMap.put("date", new TableInfo.Column("date", "TEXT", true, 3, null, 1));
                hashMap.put("hour", new TableInfo.Column("hour", "INTEGER", true, 4, null, 1));
                hashMap.put("frequency", new TableInfo.Column("frequency", "INTEGER", true, 0, null, 1));
                hashMap.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                // The two empty sets state that the table has no foreign keys and no indices. Any
                // difference from the schema read back from disk, such as a type or nullability
                // change, fails validation with both descriptions in the message.
                TableInfo tableInfo = new TableInfo("call_stat_cache", hashMap, new HashSet(0), new HashSet(0));
                TableInfo read = TableInfo.read(db, "call_stat_cache");
                if (!tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(false, "call_stat_cache(com.oplus.rensalia.statistical.dbHelper.entity.CallStatCacheEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "6c590a5342faa99a5ffe1c14d624af36", "c627ab4851b12a71a1943851a53dd364");
        // The RoomOpenHelper becomes the callback of the real helper, so table creation and
        // validation run when the named database file is opened.
        SupportSQLiteOpenHelper.Configuration.Builder builderBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builderBuilder.name(configuration.name).callback(roomOpenHelper);
        return configuration.sqliteOpenHelperFactory.create(builderBuilder.build());
    }

    @Override // androidx.room.RoomDatabase
    @NonNull
    public final InvalidationTracker createInvalidationTracker() {
        // The empty maps mean no shadow tables and no views; only call_stat_cache is observed for
        // changes.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "call_stat_cache");
    }

    @Override // androidx.room.RoomDatabase
    public final void clearAllTables() {
        // Rejects calls on the main thread, since the delete, checkpoint and VACUUM below block.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a transaction. The finally block ends it even when the delete
            // fails, then forces a full WAL checkpoint. VACUUM runs only when no outer transaction
            // is still open, because SQLite refuses VACUUM inside a transaction.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `call_stat_cache`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // com.oplus.rensalia.statistical.dbHelper.manager.StatDatabase
    public final CallStatDao statDao() {
        CallStatDaoImpl callStatDaoImpl;
        // The fast path skips the lock once the DAO exists; the second check inside the lock stops
        // two threads that both saw null from each building an instance.
        if (this.statDao != null) {
            return this.statDao;
        }
        synchronized (this) {
            if (this.statDao == null) {
                this.statDao = new CallStatDaoImpl(this);
            }
            callStatDaoImpl = this.statDao;
        }
        return callStatDaoImpl;
    }

    @Override // androidx.room.RoomDatabase
    @NonNull
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap map = new HashMap();
        // The DAO needs no type converters, so its list is empty.
        map.put(CallStatDao.class, Collections.emptyList());
        return map;
    }

    @Override // androidx.room.RoomDatabase
    @NonNull
    public final List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations exist, so an empty list is returned for any spec map.
        return new ArrayList();
    }

    @Override // androidx.room.RoomDatabase
    @NonNull
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Returns an empty set, so no auto-migration spec has to be supplied.
        return new HashSet();
    }
}
