/*
 * Stores and reads install configuration records in InstallConfigurationTable through Room on
 * SQLite. The constructor builds two adapters once, and they share the single database handle with
 * the read methods. The insert-or-replace adapter flattens a record into fifteen bound columns,
 * and the delete adapter matches on id, version and name. Each write runs in its own transaction.
 * Reads look up every column by name and rebuild one record per cursor row, turning enum names
 * back into constants and passing the list and pair fields through one shared converter.
 */
package com.oplus.orange.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.oplus.rensalia.orange.data.InstallConfiguration;
import com.oplus.rensalia.orange.data.InstallState;
import com.oplus.rensalia.orange.data.ResType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

/**
 * Implements the abstract DAO for one database; every call reuses the two adapters and the
 * converter created with the instance instead of building them again.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InstallConfigurationDao_Impl extends InstallConfigurationDao {
  // Every statement, cursor and transaction here goes through this handle, and the constructor
  // creates both adapters against the same one.
  private final RoomDatabase __db;

  // Holds the compiled INSERT OR REPLACE statement; its bind method is applied once per entity
  // when a list is inserted.
  private final EntityInsertionAdapter<InstallConfiguration> __insertionAdapterOfInstallConfiguration;

  // Holds the compiled DELETE statement; its bind method supplies the three columns that identify
  // the row to remove.
  private final EntityDeletionOrUpdateAdapter<InstallConfiguration> __deletionAdapterOfInstallConfiguration;

  // Shared by the insert binding and all three read paths, so list and pair text written by
  // listToString and pairToString is parsed by stringToList and stringToPair of this same object.
  private final ConfigurationConverter __configurationConverter = new ConfigurationConverter();

  public InstallConfigurationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInstallConfiguration = new EntityInsertionAdapter<InstallConfiguration>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means that a row colliding with an existing row on a unique or primary-key
        // constraint replaces that row instead of failing the insert. The fifteen placeholders are
        // filled by bind below in exactly this column order, so adding or moving a column means
        // changing both places.
        return "INSERT OR REPLACE INTO `InstallConfigurationTable` (`id`,`version`,`name`,`type`,`state`,`sourceScheme`,`sourcePath`,`sourceSize`,`sourceHash`,`copiedPath`,`subInstallDir`,`updateTime`,`autoUninstall`,`unzipDirList`,`schemaVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder indexes start at 1. The id, name, sourceScheme, sourceHash, subInstallDir and
      // updateTime columns are bound with no null check, while sourcePath and copiedPath may be
      // null and are then bound as SQL NULL.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InstallConfiguration entity) {
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getVersion());
        statement.bindString(3, entity.getName());
        // Type and state are stored as their constant names, so ResType.ZIP becomes the text ZIP.
        // The matching stringToEnum method reverses this when reading.
        statement.bindString(4, __ResType_enumToString(entity.getType()));
        statement.bindString(5, __InstallState_enumToString(entity.getState()));
        statement.bindString(6, entity.getSourceScheme());
        if (entity.getSourcePath() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSourcePath());
        }
        statement.bindLong(8, entity.getSourceSize());
        statement.bindString(9, entity.getSourceHash());
        if (entity.getCopiedPath() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCopiedPath());
        }
        statement.bindString(11, entity.getSubInstallDir());
        statement.bindString(12, entity.getUpdateTime());
        // The boolean is stored as an integer: true binds 1 and false binds 0. Reads treat any
        // non-zero value as true.
        final int _tmp = entity.getAutoUninstall() ? 1 : 0;
        statement.bindLong(13, _tmp);
        // The converter's text form of the list is stored. If the converter returns null, the
        // column gets SQL NULL, and reads pass that null back to stringToList.
        final String _tmp_1 = __configurationConverter.listToString(entity.getUnzipDirList());
        if (_tmp_1 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_1);
        }
        // The schema version pair gets the same null handling and is read back through
        // stringToPair.
        final String _tmp_2 = __configurationConverter.pairToString(entity.getSchemaVersion());
        if (_tmp_2 == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp_2);
        }
      }
    };
    this.__deletionAdapterOfInstallConfiguration = new EntityDeletionOrUpdateAdapter<InstallConfiguration>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletion needs id, version and name to match together, so a record with the same id and
        // name but another version is left in place. If no row matches, nothing is removed and no
        // error is raised.
        return "DELETE FROM `InstallConfigurationTable` WHERE `id` = ? AND `version` = ? AND `name` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InstallConfiguration entity) {
        // These binds must follow the placeholder order of the DELETE query: id first, then
        // version, then name.
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getVersion());
        statement.bindString(3, entity.getName());
      }
    };
  }

  // Lists the converter classes the database builder must supply. The list is empty because
  // ConfigurationConverter is created directly in this class.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertInstallConfiguration(final List<InstallConfiguration> list) {
    // Room check that throws if this thread is inside a coroutine-based suspending transaction on
    // this database, where blocking DAO calls are not allowed.
    __db.assertNotSuspendingTransaction();
    // The whole list goes in one transaction. If binding or inserting any entity throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the earlier rows too. For
    // example, a list of three whose third entry fails leaves the table unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfInstallConfiguration.insert(list);
      // A transaction is committed only if this mark is reached before endTransaction. An empty
      // list simply commits a transaction that changed nothing.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure alike, so the transaction never stays open on this thread.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteInstallConfiguration(final InstallConfiguration configuration) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of deleted rows returned by handle is ignored, so callers cannot tell whether a
      // row matched.
      __deletionAdapterOfInstallConfiguration.handle(configuration);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every row, in whatever order SQLite produces since there is no ORDER BY. An empty
  // table gives an empty list, never null.
  @Override
  public List<InstallConfiguration> getAllConfiguration() {
    final String _sql = "SELECT * FROM InstallConfigurationTable";
    // Borrows a pooled query object that takes zero bind arguments. It is released in the finally
    // block so the pool can reuse it, and it must not be touched after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag asks for no in-memory copy of the cursor, and null passes no cancellation
    // signal. The returned cursor therefore stays tied to the database until it is closed below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // IllegalArgumentException instead of silently reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfSourceScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceScheme");
      final int _cursorIndexOfSourcePath = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcePath");
      final int _cursorIndexOfSourceSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceSize");
      final int _cursorIndexOfSourceHash = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceHash");
      final int _cursorIndexOfCopiedPath = CursorUtil.getColumnIndexOrThrow(_cursor, "copiedPath");
      final int _cursorIndexOfSubInstallDir = CursorUtil.getColumnIndexOrThrow(_cursor, "subInstallDir");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfAutoUninstall = CursorUtil.getColumnIndexOrThrow(_cursor, "autoUninstall");
      final int _cursorIndexOfUnzipDirList = CursorUtil.getColumnIndexOrThrow(_cursor, "unzipDirList");
      final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
      // Presized to the row count, so adding rows never grows the backing array.
      final List<InstallConfiguration> _result = new ArrayList<InstallConfiguration>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final ResType _tmpType;
        // A stored type text that is unknown makes the whole read throw IllegalArgumentException,
        // and text that comes back null reaches a String switch and throws NullPointerException.
        // In either case no partial list is returned.
        _tmpType = __ResType_stringToEnum(_cursor.getString(_cursorIndexOfType));
        final InstallState _tmpState;
        _tmpState = __InstallState_stringToEnum(_cursor.getString(_cursorIndexOfState));
        final String _tmpSourceScheme;
        _tmpSourceScheme = _cursor.getString(_cursorIndexOfSourceScheme);
        final String _tmpSourcePath;
        // Nullable column: SQL NULL is mapped to a null sourcePath in the record. The same applies
        // to copiedPath below.
        if (_cursor.isNull(_cursorIndexOfSourcePath)) {
          _tmpSourcePath = null;
        } else {
          _tmpSourcePath = _cursor.getString(_cursorIndexOfSourcePath);
        }
        final long _tmpSourceSize;
        _tmpSourceSize = _cursor.getLong(_cursorIndexOfSourceSize);
        final String _tmpSourceHash;
        _tmpSourceHash = _cursor.getString(_cursorIndexOfSourceHash);
        final String _tmpCopiedPath;
        if (_cursor.isNull(_cursorIndexOfCopiedPath)) {
          _tmpCopiedPath = null;
        } else {
          _tmpCopiedPath = _cursor.getString(_cursorIndexOfCopiedPath);
        }
        final String _tmpSubInstallDir;
        _tmpSubInstallDir = _cursor.getString(_cursorIndexOfSubInstallDir);
        final String _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        final boolean _tmpAutoUninstall;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAutoUninstall);
        // Any non-zero stored value reads as true, so 1 and 2 both give true; only 0 gives false.
        _tmpAutoUninstall = _tmp != 0;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUnzipDirList)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfUnzipDirList);
        }
        final List<String> _tmpUnzipDirList;
        // A NULL column reaches stringToList as null, and whatever the converter returns for that
        // case ends up in the record.
        _tmpUnzipDirList = __configurationConverter.stringToList(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfSchemaVersion)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfSchemaVersion);
        }
        final Pair<Integer, Integer> _tmpSchemaVersion;
        _tmpSchemaVersion = __configurationConverter.stringToPair(_tmp_2);
        // Constructor arguments follow the table's column order, which matches the order of the
        // insert binding.
        _result.add(new InstallConfiguration(_tmpId,_tmpVersion,_tmpName,_tmpType,_tmpState,_tmpSourceScheme,_tmpSourcePath,_tmpSourceSize,_tmpSourceHash,_tmpCopiedPath,_tmpSubInstallDir,_tmpUpdateTime,_tmpAutoUninstall,_tmpUnzipDirList,_tmpSchemaVersion));
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns, for each id, the row or rows holding that id's highest version. For example, rows
  // (a,1), (a,3) and (b,2) give (a,3) and (b,2). If two rows share an id and its top version but
  // differ in name, both are returned. Result order is not specified.
  @Override
  public List<InstallConfiguration> getAllNewConfiguration() {
    // The subquery computes each id's maximum version, and joining back on both id and version
    // keeps only the complete rows at that maximum.
    final String _sql = "\n"
            + "        SELECT t1.*\n"
            + "        FROM InstallConfigurationTable t1\n"
            + "        INNER JOIN (\n"
            + "            SELECT id, MAX(version) AS max_version\n"
            + "            FROM InstallConfigurationTable\n"
            + "            GROUP BY id\n"
            + "        ) t2 ON t1.id = t2.id AND t1.version = t2.max_version\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column lookup and row mapping below are the same as in getAllConfiguration. A change
      // to how one column is converted has to be made in all three read methods.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfSourceScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceScheme");
      final int _cursorIndexOfSourcePath = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcePath");
      final int _cursorIndexOfSourceSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceSize");
      final int _cursorIndexOfSourceHash = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceHash");
      final int _cursorIndexOfCopiedPath = CursorUtil.getColumnIndexOrThrow(_cursor, "copiedPath");
      final int _cursorIndexOfSubInstallDir = CursorUtil.getColumnIndexOrThrow(_cursor, "subInstallDir");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfAutoUninstall = CursorUtil.getColumnIndexOrThrow(_cursor, "autoUninstall");
      final int _cursorIndexOfUnzipDirList = CursorUtil.getColumnIndexOrThrow(_cursor, "unzipDirList");
      final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
      final List<InstallConfiguration> _result = new ArrayList<InstallConfiguration>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final ResType _tmpType;
        // Unknown or null stored text throws here exactly as in getAllConfiguration.
        _tmpType = __ResType_stringToEnum(_cursor.getString(_cursorIndexOfType));
        final InstallState _tmpState;
        _tmpState = __InstallState_stringToEnum(_cursor.getString(_cursorIndexOfState));
        final String _tmpSourceScheme;
        _tmpSourceScheme = _cursor.getString(_cursorIndexOfSourceScheme);
        final String _tmpSourcePath;
        if (_cursor.isNull(_cursorIndexOfSourcePath)) {
          _tmpSourcePath = null;
        } else {
          _tmpSourcePath = _cursor.getString(_cursorIndexOfSourcePath);
        }
        final long _tmpSourceSize;
        _tmpSourceSize = _cursor.getLong(_cursorIndexOfSourceSize);
        final String _tmpSourceHash;
        _tmpSourceHash = _cursor.getString(_cursorIndexOfSourceHash);
        final String _tmpCopiedPath;
        if (_cursor.isNull(_cursorIndexOfCopiedPath)) {
          _tmpCopiedPath = null;
        } else {
          _tmpCopiedPath = _cursor.getString(_cursorIndexOfCopiedPath);
        }
        final String _tmpSubInstallDir;
        _tmpSubInstallDir = _cursor.getString(_cursorIndexOfSubInstallDir);
        final String _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        final boolean _tmpAutoUninstall;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAutoUninstall);
        _tmpAutoUninstall = _tmp != 0;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUnzipDirList)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfUnzipDirList);
        }
        final List<String> _tmpUnzipDirList;
        _tmpUnzipDirList = __configurationConverter.stringToList(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfSchemaVersion)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfSchemaVersion);
        }
        final Pair<Integer, Integer> _tmpSchemaVersion;
        _tmpSchemaVersion = __configurationConverter.stringToPair(_tmp_2);
        _result.add(new InstallConfiguration(_tmpId,_tmpVersion,_tmpName,_tmpType,_tmpState,_tmpSourceScheme,_tmpSourcePath,_tmpSourceSize,_tmpSourceHash,_tmpCopiedPath,_tmpSubInstallDir,_tmpUpdateTime,_tmpAutoUninstall,_tmpUnzipDirList,_tmpSchemaVersion));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the row for id with the highest version, or null when no row has that id. For example,
  // rows (a,1) and (a,3) give the version-3 record. If rows tie on the top version, LIMIT 1
  // returns one of them with no defined rule.
  @Override
  public InstallConfiguration getMaxVersionConfigurationById(final String id) {
    final String _sql = "\n"
            + "        SELECT * FROM InstallConfigurationTable\n"
            + "        WHERE id = ?\n"
            + "        ORDER BY version DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    // One bind argument is reserved, for the single placeholder in the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bind indexes start at 1, so the id fills the only placeholder.
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfSourceScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceScheme");
      final int _cursorIndexOfSourcePath = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcePath");
      final int _cursorIndexOfSourceSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceSize");
      final int _cursorIndexOfSourceHash = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceHash");
      final int _cursorIndexOfCopiedPath = CursorUtil.getColumnIndexOrThrow(_cursor, "copiedPath");
      final int _cursorIndexOfSubInstallDir = CursorUtil.getColumnIndexOrThrow(_cursor, "subInstallDir");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfAutoUninstall = CursorUtil.getColumnIndexOrThrow(_cursor, "autoUninstall");
      final int _cursorIndexOfUnzipDirList = CursorUtil.getColumnIndexOrThrow(_cursor, "unzipDirList");
      final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
      final InstallConfiguration _result;
      // moveToFirst returns false on an empty result, which yields null instead of an exception.
      // Only the first row is read, and LIMIT 1 guarantees there is at most one.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final ResType _tmpType;
        _tmpType = __ResType_stringToEnum(_cursor.getString(_cursorIndexOfType));
        final InstallState _tmpState;
        _tmpState = __InstallState_stringToEnum(_cursor.getString(_cursorIndexOfState));
        final String _tmpSourceScheme;
        _tmpSourceScheme = _cursor.getString(_cursorIndexOfSourceScheme);
        final String _tmpSourcePath;
        if (_cursor.isNull(_cursorIndexOfSourcePath)) {
          _tmpSourcePath = null;
        } else {
          _tmpSourcePath = _cursor.getString(_cursorIndexOfSourcePath);
        }
        final long _tmpSourceSize;
        _tmpSourceSize = _cursor.getLong(_cursorIndexOfSourceSize);
        final String _tmpSourceHash;
        _tmpSourceHash = _cursor.getString(_cursorIndexOfSourceHash);
        final String _tmpCopiedPath;
        if (_cursor.isNull(_cursorIndexOfCopiedPath)) {
          _tmpCopiedPath = null;
        } else {
          _tmpCopiedPath = _cursor.getString(_cursorIndexOfCopiedPath);
        }
        final String _tmpSubInstallDir;
        _tmpSubInstallDir = _cursor.getString(_cursorIndexOfSubInstallDir);
        final String _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        final boolean _tmpAutoUninstall;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAutoUninstall);
        _tmpAutoUninstall = _tmp != 0;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUnzipDirList)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfUnzipDirList);
        }
        final List<String> _tmpUnzipDirList;
        _tmpUnzipDirList = __configurationConverter.stringToList(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfSchemaVersion)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfSchemaVersion);
        }
        final Pair<Integer, Integer> _tmpSchemaVersion;
        _tmpSchemaVersion = __configurationConverter.stringToPair(_tmp_2);
        // Built from the same fields, in the same order, as in the list queries.
        _result = new InstallConfiguration(_tmpId,_tmpVersion,_tmpName,_tmpType,_tmpState,_tmpSourceScheme,_tmpSourcePath,_tmpSourceSize,_tmpSourceHash,_tmpCopiedPath,_tmpSubInstallDir,_tmpUpdateTime,_tmpAutoUninstall,_tmpUnzipDirList,_tmpSchemaVersion);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Maps each InstallState to its constant name. Adding a state needs a new case here and in
  // __InstallState_stringToEnum; otherwise the default branch makes every insert of that state
  // throw, or every read of it throw.
  private String __InstallState_enumToString(@NonNull final InstallState _value) {
    switch (_value) {
      case UNKNOWN: return "UNKNOWN";
      case REGISTERED: return "REGISTERED";
      case REGISTER_FAILED: return "REGISTER_FAILED";
      case COPIED: return "COPIED";
      case COPY_FAILED: return "COPY_FAILED";
      case INSTALLED: return "INSTALLED";
      case INSTALL_FAILED: return "INSTALL_FAILED";
      case UNINSTALLED: return "UNINSTALLED";
      case UNINSTALL_FAILED: return "UNINSTALL_FAILED";
      case LAUNCH_FAILED: return "LAUNCH_FAILED";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Maps each ResType to its constant name; a type not listed here reaches the default branch and
  // the insert throws IllegalArgumentException.
  private String __ResType_enumToString(@NonNull final ResType _value) {
    switch (_value) {
      case APK: return "APK";
      case ZIP: return "ZIP";
      case FILE: return "FILE";
      case OAP2: return "OAP2";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Reverses __InstallState_enumToString. Matching is exact and case-sensitive, so stored text
  // such as installed throws IllegalArgumentException.
  private InstallState __InstallState_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "UNKNOWN": return InstallState.UNKNOWN;
      case "REGISTERED": return InstallState.REGISTERED;
      case "REGISTER_FAILED": return InstallState.REGISTER_FAILED;
      case "COPIED": return InstallState.COPIED;
      case "COPY_FAILED": return InstallState.COPY_FAILED;
      case "INSTALLED": return InstallState.INSTALLED;
      case "INSTALL_FAILED": return InstallState.INSTALL_FAILED;
      case "UNINSTALLED": return InstallState.UNINSTALLED;
      case "UNINSTALL_FAILED": return InstallState.UNINSTALL_FAILED;
      case "LAUNCH_FAILED": return InstallState.LAUNCH_FAILED;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // Reverses __ResType_enumToString with the same exact matching, so any other stored text makes
  // the read throw.
  private ResType __ResType_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "APK": return ResType.APK;
      case "ZIP": return ResType.ZIP;
      case "FILE": return ResType.FILE;
      case "OAP2": return ResType.OAP2;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
