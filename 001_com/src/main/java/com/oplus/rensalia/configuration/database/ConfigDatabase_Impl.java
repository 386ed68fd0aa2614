/*
 * Defines a Room database at schema version 1 holding the single table configTable.
 * createOpenHelper supplies a RoomOpenHelper delegate that creates, drops and validates the
 * schema, and that forwards lifecycle events to the registered callbacks; the configured factory
 * then builds the helper. createInvalidationTracker watches configTable, which is what drives the
 * Flow queries in ConfigDao_Impl. configDao lazily builds one DAO instance that all callers share.
 */
package com.oplus.rensalia.configuration.database;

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

public final class ConfigDatabase_Impl extends ConfigDatabase {
  /**
   * volatile, so that the unsynchronized first check in configDao sees a fully constructed
   * instance.
   */
  private volatile ConfigDao _configDao;

  @NonNull
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
          public void createAllTables(@NonNull SupportSQLiteDatabase db) {
            // The composite primary key (name, attribute_id) is the conflict target that lets the
            // DAO's INSERT OR REPLACE overwrite rows.
            db.execSQL("CREATE TABLE IF NOT EXISTS `configTable` (`name` TEXT NOT NULL, `attribute_id` INTEGER NOT NULL, `value_type` INTEGER NOT NULL, `value` TEXT, PRIMARY KEY(`name`, `attribute_id`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // Stores the same identity hash that is passed as the first hash to RoomOpenHelper, so
            // a later open can detect a schema mismatch.
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '64237c92a817c827cee36b4353bffd47')");
          }
          
          // Runs during a destructive migration; it drops configTable and then notifies each
          // registered callback.
          public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS `configTable`");
            List<? extends RoomDatabase.Callback> _callbacks = ConfigDatabase_Impl.this.mCallbacks;
            if (_callbacks != null)
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onDestructiveMigration(db);
              }  
          }
          
          public void onCreate(@NonNull SupportSQLiteDatabase db) {
            List<? extends RoomDatabase.Callback> _callbacks = ConfigDatabase_Impl.this.mCallbacks;
            if (_callbacks != null)
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onCreate(db);
              }  
          }
          
          public void onOpen(@NonNull SupportSQLiteDatabase db) {
            // Stores the opened database and starts invalidation tracking before the registered
            // callbacks run.
            ConfigDatabase_Impl.this.mDatabase = db;
            ConfigDatabase_Impl.this.internalInitInvalidationTracker(db);
            List<? extends RoomDatabase.Callback> _callbacks = ConfigDatabase_Impl.this.mCallbacks;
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
            // In each expected column, the third argument is NOT NULL and the fourth is the
            // primary-key position: name is 1, attribute_id is 2 and the other columns are 0.
            HashMap<String, TableInfo.Column> _columnsConfigTable = new HashMap<>(4);
            _columnsConfigTable.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
            _columnsConfigTable.put("attribute_id", new TableInfo.Column("attribute_id", "INTEGER", true, 2, null, 1));
            _columnsConfigTable.put("value_type", new TableInfo.Column("value_type", "INTEGER", true, 0, null, 1));
            _columnsConfigTable.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
            HashSet<TableInfo.ForeignKey> _foreignKeysConfigTable = new HashSet<>(0);
            HashSet<TableInfo.Index> _indicesConfigTable = new HashSet<>(0);
            TableInfo _infoConfigTable = new TableInfo("configTable", _columnsConfigTable, _foreignKeysConfigTable, _indicesConfigTable);
            TableInfo _existingConfigTable = TableInfo.read(db, "configTable");
            // Any difference from the table on disk fails validation, with a message that lists
            // both the expected and the found definitions.
            if (!_infoConfigTable.equals(_existingConfigTable))
              return new RoomOpenHelper.ValidationResult(false, "configTable(com.oplus.rensalia.configuration.database.ConfigEntity).\n Expected:\n" + _infoConfigTable + "\n Found:\n" + _existingConfigTable); 
            return new RoomOpenHelper.ValidationResult(true, null);
          }
        },"64237c92a817c827cee36b4353bffd47", "815246a6f83c9402c01d573e6e215a6d");
    SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[] { "configTable" });
  }

  /**
   * Must not run on the main thread. It deletes all rows in a transaction, then checkpoints the
   * WAL and vacuums only when no outer transaction is still open, because SQLite cannot VACUUM
   * inside a transaction.
   */
  public void clearAllTables() {
    super.assertNotMainThread();
    SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `configTable`");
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
    _typeConvertersMap.put(ConfigDao.class, ConfigDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @NonNull
  public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    List<Migration> _autoMigrations = new ArrayList<>();
    return _autoMigrations;
  }

  /**
   * Double-checked locking: once the DAO exists, the fast path skips the lock, and the second
   * check inside synchronized ensures that concurrent first calls build only one ConfigDao_Impl.
   */
  public ConfigDao configDao() {
    if (this._configDao != null)
      return this._configDao; 
    synchronized (this) {
      if (this._configDao == null)
        this._configDao = new ConfigDao_Impl(this); 
      return this._configDao;
    } 
  }
}
