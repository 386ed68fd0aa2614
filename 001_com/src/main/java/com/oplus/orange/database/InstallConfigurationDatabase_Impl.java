/*
 * Opens, creates, checks and clears the install configuration database, and hands out its DAO.
 * createOpenHelper wraps a RoomOpenHelper delegate. On a new file the delegate creates the table
 * and the identity row; on a destructive migration it drops the table; on open it stores the
 * database and starts invalidation tracking; and it compares the table on disk with the expected
 * columns. The invalidation tracker watches that one table. clearAllTables empties it in a
 * transaction, then checkpoints the WAL and vacuums, and the DAO is built on first request and
 * shared after that.
 */
package com.oplus.orange.database;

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
 * Room database at schema version 1, holding the single table InstallConfigurationTable, in the
 * shape Room's annotation processor gives it. The columns are those InstallConfigurationDao_Impl
 * binds and reads; the converted lists and pairs are stored as JSON text.
 */
public final class InstallConfigurationDatabase_Impl extends InstallConfigurationDatabase {
  /**
   * Volatile so that the unlocked first check in installConfigurationDao sees a DAO that another
   * thread has already published.
   */
  private volatile InstallConfigurationDao _installConfigurationDao;

  @NonNull
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    // Schema version 1 and the identity hash passed after the delegate must match the row that
    // createAllTables writes into room_master_table. RoomOpenHelper compares them when it opens an
    // existing file.
    SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
          public void createAllTables(@NonNull SupportSQLiteDatabase db) {
            // The primary key is the triple (id, version, name), so two rows may share an id if
            // their version or name differs. Only sourcePath and copiedPath may be null.
            db.execSQL("CREATE TABLE IF NOT EXISTS `InstallConfigurationTable` (`id` TEXT NOT NULL, `version` INTEGER NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `state` TEXT NOT NULL, `sourceScheme` TEXT NOT NULL, `sourcePath` TEXT, `sourceSize` INTEGER NOT NULL, `sourceHash` TEXT NOT NULL, `copiedPath` TEXT, `subInstallDir` TEXT NOT NULL, `updateTime` TEXT NOT NULL, `autoUninstall` INTEGER NOT NULL, `unzipDirList` TEXT NOT NULL, `schemaVersion` TEXT NOT NULL, PRIMARY KEY(`id`, `version`, `name`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // The fixed id 42 with INSERT OR REPLACE keeps room_master_table at a single identity
            // row.
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '179dc8cb27e3ba72ff9c1d9aac5c5bed')");
          }

          // Registered callbacks are told of the destructive migration only after the table is
          // gone.
          public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS `InstallConfigurationTable`");
            List<? extends RoomDatabase.Callback> _callbacks = InstallConfigurationDatabase_Impl.this.mCallbacks;
            if (_callbacks != null)
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onDestructiveMigration(db);
              }
          }

          // Runs only when the file is first created, after createAllTables has made the tables.
          public void onCreate(@NonNull SupportSQLiteDatabase db) {
            List<? extends RoomDatabase.Callback> _callbacks = InstallConfigurationDatabase_Impl.this.mCallbacks;
            if (_callbacks != null)
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onCreate(db);
              }
          }

          // mDatabase and the invalidation tracker are set up before user callbacks run, so a
          // callback that queries or writes already sees a working database.
          public void onOpen(@NonNull SupportSQLiteDatabase db) {
            InstallConfigurationDatabase_Impl.this.mDatabase = db;
            InstallConfigurationDatabase_Impl.this.internalInitInvalidationTracker(db);
            List<? extends RoomDatabase.Callback> _callbacks = InstallConfigurationDatabase_Impl.this.mCallbacks;
            if (_callbacks != null)
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onOpen(db);
              }
          }

          // Runs before any migration step.
          public void onPreMigrate(@NonNull SupportSQLiteDatabase db) {
            DBUtil.dropFtsSyncTriggers(db);
          }

          // No work is needed once migrations finish.
          public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {}

          // A false result makes RoomOpenHelper fail the open, reporting both the expected and the
          // found table shape.
          @NonNull
          public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
            // Primary key positions 1 to 3 give id, version and name; 0 means not in the key.
            HashMap<String, TableInfo.Column> _columns = new HashMap<>(15);
            _columns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
            _columns.put("version", new TableInfo.Column("version", "INTEGER", true, 2, null, 1));
            _columns.put("name", new TableInfo.Column("name", "TEXT", true, 3, null, 1));
            _columns.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
            _columns.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
            _columns.put("sourceScheme", new TableInfo.Column("sourceScheme", "TEXT", true, 0, null, 1));
            // notNull false here matches the only two columns the CREATE TABLE leaves nullable.
            _columns.put("sourcePath", new TableInfo.Column("sourcePath", "TEXT", false, 0, null, 1));
            _columns.put("sourceSize", new TableInfo.Column("sourceSize", "INTEGER", true, 0, null, 1));
            _columns.put("sourceHash", new TableInfo.Column("sourceHash", "TEXT", true, 0, null, 1));
            _columns.put("copiedPath", new TableInfo.Column("copiedPath", "TEXT", false, 0, null, 1));
            _columns.put("subInstallDir", new TableInfo.Column("subInstallDir", "TEXT", true, 0, null, 1));
            _columns.put("updateTime", new TableInfo.Column("updateTime", "TEXT", true, 0, null, 1));
            _columns.put("autoUninstall", new TableInfo.Column("autoUninstall", "INTEGER", true, 0, null, 1));
            _columns.put("unzipDirList", new TableInfo.Column("unzipDirList", "TEXT", true, 0, null, 1));
            _columns.put("schemaVersion", new TableInfo.Column("schemaVersion", "TEXT", true, 0, null, 1));
            // No foreign keys or indices are expected, so an index on the table on disk would also
            // make the comparison fail.
            TableInfo _info = new TableInfo("InstallConfigurationTable", _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
            TableInfo _existing = TableInfo.read(db, "InstallConfigurationTable");
            if (!_info.equals(_existing))
              return new RoomOpenHelper.ValidationResult(false, "InstallConfigurationTable(com.oplus.rensalia.orange.data.InstallConfiguration).\n Expected:\n" + _info + "\n Found:\n" + _existing);
            return new RoomOpenHelper.ValidationResult(true, null);
          }
        }, "179dc8cb27e3ba72ff9c1d9aac5c5bed", "179dc8cb27e3ba72ff9c1d9aac5c5bed");
    // The file name comes from the Room configuration; the open callback is what triggers the
    // create, migrate and validate steps above.
    SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    // With no shadow tables or views, only InstallConfigurationTable is tracked for changes.
    HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[] { "InstallConfigurationTable" });
  }

  public void clearAllTables() {
    // Fails on the main thread unless the database builder allowed main-thread queries.
    super.assertNotMainThread();
    SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction, so it either removes every row or none.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `InstallConfigurationTable`");
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint runs in finally, after the transaction ends, even if the delete failed. A
      // FULL checkpoint moves WAL content into the main file before VACUUM shrinks it.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one.
      if (!_db.inTransaction())
        _db.execSQL("VACUUM");
    }
  }

  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    // Lists the converter classes the DAO needs, so Room can match them against the converters
    // supplied to the builder.
    _typeConvertersMap.put(InstallConfigurationDao.class, InstallConfigurationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs and no auto-migrations exist at schema version 1.
    return new HashSet<>();
  }

  @NonNull
  public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<>();
  }

  /**
   * Double-checked creation: every call after the first returns the same DAO instance.
   */
  public InstallConfigurationDao installConfigurationDao() {
    if (this._installConfigurationDao != null)
      return this._installConfigurationDao;
    synchronized (this) {
      if (this._installConfigurationDao == null)
        this._installConfigurationDao = new InstallConfigurationDao_Impl(this);
      return this._installConfigurationDao;
    }
  }
}
