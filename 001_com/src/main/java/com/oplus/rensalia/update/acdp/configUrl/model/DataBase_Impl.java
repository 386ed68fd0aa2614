/*
 * createOpenHelper gives the configured SQLite helper factory a RoomOpenHelper delegate that
 * creates, drops, validates and opens the table. createInvalidationTracker watches pushkey_table
 * alone, so DAO writes notify observers of that table. pushKeyDao builds the DAO on first use and
 * returns that instance after. clearAllTables empties the table, then checkpoints and compacts the
 * file.
 */
package com.oplus.rensalia.update.acdp.configUrl.model;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database pushkey_database at schema version 1, holding the single table pushkey_table, in
 * the shape Room's annotation processor gives it. The columns are the fields of PushKey, which
 * PushKeyDao_Impl binds and reads; id is the primary key. The identity hash is this build's own.
 */
public final class DataBase_Impl extends DataBase {
  /**
   * Volatile so that the unlocked first check in pushKeyDao sees a fully built DAO published by
   * another thread.
   */
  private volatile PushKeyDao _pushKeyDao;

  @NonNull
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    // The 1 is the schema version the helper opens at. On open, RoomOpenHelper checks the identity
    // hash stored in room_master_table against the hashes passed at the end.
    SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
          public void createAllTables(@NonNull SupportSQLiteDatabase db) {
            // Every column is NOT NULL and id is the only key, so the DAO's INSERT OR REPLACE
            // overwrites a row with the same id. IF NOT EXISTS keeps a repeated create harmless.
            db.execSQL("CREATE TABLE IF NOT EXISTS `pushkey_table` (`id` TEXT NOT NULL, `key` TEXT NOT NULL, `unitType` TEXT NOT NULL, `url` TEXT NOT NULL, `fileDownloadPriority` INTEGER NOT NULL, `status` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // Stores the identity hash that later opens compare against. OR REPLACE keeps a single
            // row however often this runs.
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3cc648dcfbe186dc1af4d3886a813adb')");
          }

          public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
            // Runs when Room falls back to destroying the data. Callbacks are told only after the
            // table is gone.
            db.execSQL("DROP TABLE IF EXISTS `pushkey_table`");
            List<? extends RoomDatabase.Callback> _callbacks = DataBase_Impl.this.mCallbacks;
            if (_callbacks != null)
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onDestructiveMigration(db);
              }
          }

          public void onCreate(@NonNull SupportSQLiteDatabase db) {
            List<? extends RoomDatabase.Callback> _callbacks = DataBase_Impl.this.mCallbacks;
            if (_callbacks != null)
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onCreate(db);
              }
          }

          public void onOpen(@NonNull SupportSQLiteDatabase db) {
            // The database and invalidation tracker are set up before the callbacks run, so a
            // callback that queries or observes already finds them working.
            DataBase_Impl.this.mDatabase = db;
            DataBase_Impl.this.internalInitInvalidationTracker(db);
            List<? extends RoomDatabase.Callback> _callbacks = DataBase_Impl.this.mCallbacks;
            if (_callbacks != null)
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onOpen(db);
              }
          }

          public void onPreMigrate(@NonNull SupportSQLiteDatabase db) {
            DBUtil.dropFtsSyncTriggers(db);
          }

          public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {}

          @NonNull
          public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
            HashMap<String, TableInfo.Column> _columns = new HashMap<>(6);
            _columns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
            _columns.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
            _columns.put("unitType", new TableInfo.Column("unitType", "TEXT", true, 0, null, 1));
            _columns.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
            _columns.put("fileDownloadPriority", new TableInfo.Column("fileDownloadPriority", "INTEGER", true, 0, null, 1));
            _columns.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
            TableInfo _info = new TableInfo("pushkey_table", _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
            TableInfo _existing = TableInfo.read(db, "pushkey_table");
            if (!_info.equals(_existing))
              return new RoomOpenHelper.ValidationResult(false, "pushkey_table(com.oplus.rensalia.update.acdp.data.PushKey).\n Expected:\n" + _info + "\n Found:\n" + _existing);
            return new RoomOpenHelper.ValidationResult(true, null);
          }
        }, "3cc648dcfbe186dc1af4d3886a813adb", "3cc648dcfbe186dc1af4d3886a813adb");
    SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[] { "pushkey_table" });
  }

  public void clearAllTables() {
    // Must run off the main thread. The delete runs in a transaction, and the checkpoint and
    // VACUUM after it shrink the file. VACUUM is skipped while an outer transaction is still open,
    // since SQLite refuses it inside one.
    super.assertNotMainThread();
    SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pushkey_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction())
        _db.execSQL("VACUUM");
    }
  }

  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    // Keyed by DAO class; PushKeyDao_Impl needs none, so its list is empty.
    _typeConvertersMap.put(PushKeyDao.class, PushKeyDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @NonNull
  public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<>();
  }

  /**
   * Double-checked locking: the fast path skips the lock once the DAO exists, and the check inside
   * the lock keeps two threads from building two instances.
   */
  public PushKeyDao pushKeyDao() {
    if (this._pushKeyDao != null)
      return this._pushKeyDao;
    synchronized (this) {
      if (this._pushKeyDao == null)
        this._pushKeyDao = new PushKeyDao_Impl(this);
      return this._pushKeyDao;
    }
  }
}
