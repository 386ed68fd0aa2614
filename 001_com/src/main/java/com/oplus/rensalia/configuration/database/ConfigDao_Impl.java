/*
 * Implements ConfigDao against the configTable table, whose rows hold a name, an attribute_id, a
 * value_type and a nullable value. Blocking methods run their SQL directly, with each write inside
 * its own transaction, and each read maps cursor rows into ConfigEntity objects. Two methods
 * return Flows that rerun their query whenever configTable is invalidated. insertEntity instead
 * suspends through CoroutinesRoom. insertAll and insertByName wrap the superclass logic in one
 * transaction, so every statement that logic issues commits or rolls back together.
 */
package com.oplus.rensalia.configuration.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class ConfigDao_Impl extends ConfigDao {
  /**
   * The database that every statement runs against; it also provides the transactions and the
   * change tracking behind the Flow methods.
   */
  private final RoomDatabase __db;

  /**
   * Builds INSERT OR REPLACE statements, so inserting a row whose (name, attribute_id) key already
   * exists overwrites that row instead of failing.
   */
  private final EntityInsertionAdapter<ConfigEntity> __insertionAdapterOfConfigEntity;

  /**
   * Compiled statements that are reused across calls; each use acquires one and must release it so
   * that later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllInner;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByNameInner;

  public ConfigDao_Impl(@NonNull RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConfigEntity = new EntityInsertionAdapter<ConfigEntity>(__db) {
      @NonNull
      public String createQuery() {
        return "INSERT OR REPLACE INTO `configTable` (`name`,`attribute_id`,`value_type`,`value`) VALUES (?,?,?,?)";
      }

      public void bind(@NonNull SupportSQLiteStatement stmt, @NonNull ConfigEntity value) {
        // Binding indices follow the column order in the INSERT text: 1 is name, 2 is
        // attribute_id, 3 is value_type and 4 is value.
        stmt.bindString(1, value.getName());
        stmt.bindLong(2, value.getAttributeId());
        stmt.bindLong(3, value.getValueType());
        // value is the only nullable column, so a null value is bound explicitly as SQL NULL.
        if (value.getValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getValue());
        }
      }
    };
    this.__preparedStmtOfDeleteAllInner = new SharedSQLiteStatement(__db) {
      @NonNull
      public String createQuery() {
        return "DELETE FROM configTable";
      }
    };
    this.__preparedStmtOfDeleteByNameInner = new SharedSQLiteStatement(__db) {
      @NonNull
      public String createQuery() {
        return "DELETE FROM configTable WHERE name = ?";
      }
    };
  }

  /**
   * No type converters are needed, because every column maps directly to a String or an int.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  public void deleteAllInner() {
    // Room rejects this blocking call if it is made from inside a suspending transaction.
    this.__db.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAllInner.acquire();
    // The outer finally returns the shared statement even if the transaction throws.
    try {
      this.__db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        // The delete commits only when success is marked before endTransaction; an exception skips
        // this line and the delete is rolled back.
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      } 
    } finally {
      this.__preparedStmtOfDeleteAllInner.release(_stmt);
    } 
  }

  public void deleteByNameInner(String name) {
    this.__db.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByNameInner.acquire();
    _stmt.bindString(1, name);
    try {
      this.__db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      } 
    } finally {
      this.__preparedStmtOfDeleteByNameInner.release(_stmt);
    } 
  }

  /**
   * Builds the IN list on each call because the number of placeholders depends on names.size();
   * for example, three names give IN (?,?,?), bound at indices 1 to 3. The statement is compiled
   * fresh each time rather than shared.
   */
  public void deleteByNamesInner(List<String> names) {
    this.__db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM configTable WHERE name IN (");
    StringUtil.appendPlaceholders(_stringBuilder, names.size());
    _stringBuilder.append(")");
    String _sql = _stringBuilder.toString();
    SupportSQLiteStatement _stmt = this.__db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : names) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    } 
  }

  /**
   * Reads every row into a new list in cursor order; an empty table yields an empty list.
   */
  public List<ConfigEntity> getAllEntitiesInner() {
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configTable", 0);
    this.__db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, and a missing column throws
      // instead of letting the loop read the wrong field.
      int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      int _cursorIndexOfAttributeId = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_id");
      int _cursorIndexOfValueType = CursorUtil.getColumnIndexOrThrow(_cursor, "value_type");
      int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      List<ConfigEntity> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        int _tmpAttributeId;
        _tmpAttributeId = _cursor.getInt(_cursorIndexOfAttributeId);
        int _tmpValueType;
        _tmpValueType = _cursor.getInt(_cursorIndexOfValueType);
        String _tmpValue;
        // A NULL value stays null in the entity rather than being read through getString.
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        } 
        _result.add(new ConfigEntity(_tmpName, _tmpAttributeId, _tmpValueType, _tmpValue));
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }

  /**
   * Returns every row whose name matches; because the key is (name, attribute_id), one name can
   * yield several rows, one for each attribute_id.
   */
  public List<ConfigEntity> getEntityByNameInner(String name) {
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configTable WHERE name = ?", 1);
    _statement.bindString(1, name);
    this.__db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      int _cursorIndexOfAttributeId = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_id");
      int _cursorIndexOfValueType = CursorUtil.getColumnIndexOrThrow(_cursor, "value_type");
      int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      List<ConfigEntity> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        int _tmpAttributeId;
        _tmpAttributeId = _cursor.getInt(_cursorIndexOfAttributeId);
        int _tmpValueType;
        _tmpValueType = _cursor.getInt(_cursorIndexOfValueType);
        String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        } 
        _result.add(new ConfigEntity(_tmpName, _tmpAttributeId, _tmpValueType, _tmpValue));
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }

  /**
   * Returns a Flow that runs the query when collected and again whenever configTable changes; each
   * emission holds only the first matching row, or null when no row matches.
   */
  public Flow<ConfigEntity> getEntityFlowByNameInner(String name) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configTable WHERE name = ?", 1);
    _statement.bindString(1, name);
    return CoroutinesRoom.createFlow(this.__db, false, new String[] { "configTable" }, new Callable<ConfigEntity>() {
          // The bound query is reused for every emission, so it is released only when this
          // callable is garbage-collected, not after each run.
          public void finalize() {
            _statement.release();
          }
          
          @Nullable
          public ConfigEntity call() {
            ConfigEntity _result = null;
            Cursor _cursor = DBUtil.query(ConfigDao_Impl.this.__db, _statement, false, null);
            try {
              int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
              int _cursorIndexOfAttributeId = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_id");
              int _cursorIndexOfValueType = CursorUtil.getColumnIndexOrThrow(_cursor, "value_type");
              int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
              // With no ORDER BY, which of several rows sharing the name comes first is left to
              // SQLite.
              if (_cursor.moveToFirst()) {
                String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                int _tmpAttributeId;
                _tmpAttributeId = _cursor.getInt(_cursorIndexOfAttributeId);
                int _tmpValueType;
                _tmpValueType = _cursor.getInt(_cursorIndexOfValueType);
                String _tmpValue;
                if (_cursor.isNull(_cursorIndexOfValue)) {
                  _tmpValue = null;
                } else {
                  _tmpValue = _cursor.getString(_cursorIndexOfValue);
                } 
                _result = new ConfigEntity(_tmpName, _tmpAttributeId, _tmpValueType, _tmpValue);
              } 
              return _result;
            } finally {
              _cursor.close();
            } 
          }
        });
  }

  /**
   * COUNT(*) returns a single row; the 0 fallback covers a cursor that has no rows.
   */
  public long getRowCountInner() {
    long _result;
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM configTable", 0);
    this.__db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }

  /**
   * Runs whatever the superclass insertAll does inside one transaction, so a failure partway
   * leaves the table unchanged.
   */
  public void insertAll(List<ConfigEntity> entities) {
    this.__db.beginTransaction();
    try {
      super.insertAll(entities);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    } 
  }

  /**
   * All statements issued by super.insertByName commit together or are rolled back together.
   */
  public void insertByName(String name, List<ConfigEntity> entities) {
    this.__db.beginTransaction();
    try {
      super.insertByName(name, entities);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    } 
  }

  /**
   * Inserts each entity with INSERT OR REPLACE in one transaction, so a failure partway also
   * undoes the earlier rows of the same call.
   */
  public void insertEntities(List<ConfigEntity> value) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfConfigEntity.insert(value);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    } 
  }

  /**
   * A suspending insert: Room runs the callable through CoroutinesRoom.execute, with true
   * requesting a transaction context, and the Object return follows the Kotlin convention for
   * suspend functions called from Java.
   */
  public Object insertEntity(final ConfigEntity unit, Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
          @NonNull
          public Unit call() {
            ConfigDao_Impl.this.__db.beginTransaction();
            try {
              ConfigDao_Impl.this.__insertionAdapterOfConfigEntity.insert(unit);
              ConfigDao_Impl.this.__db.setTransactionSuccessful();
              return Unit.INSTANCE;
            } finally {
              ConfigDao_Impl.this.__db.endTransaction();
            } 
          }
        }, $completion);
  }

  /**
   * A Flow of the whole table, queried again after every change to configTable; each emission is a
   * fresh list, which is empty when the table is empty.
   */
  public Flow<List<ConfigEntity>> observeAllEntitiesInner() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configTable", 0);
    return CoroutinesRoom.createFlow(this.__db, false, new String[] { "configTable" }, new Callable<List<ConfigEntity>>() {
          public void finalize() {
            _statement.release();
          }
          
          @NonNull
          public List<ConfigEntity> call() {
            Cursor _cursor = DBUtil.query(ConfigDao_Impl.this.__db, _statement, false, null);
            try {
              int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
              int _cursorIndexOfAttributeId = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_id");
              int _cursorIndexOfValueType = CursorUtil.getColumnIndexOrThrow(_cursor, "value_type");
              int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
              List<ConfigEntity> _result = new ArrayList<>(_cursor.getCount());
              while (_cursor.moveToNext()) {
                ConfigEntity _item;
                String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                int _tmpAttributeId;
                _tmpAttributeId = _cursor.getInt(_cursorIndexOfAttributeId);
                int _tmpValueType;
                _tmpValueType = _cursor.getInt(_cursorIndexOfValueType);
                String _tmpValue;
                if (_cursor.isNull(_cursorIndexOfValue)) {
                  _tmpValue = null;
                } else {
                  _tmpValue = _cursor.getString(_cursorIndexOfValue);
                } 
                _item = new ConfigEntity(_tmpName, _tmpAttributeId, _tmpValueType, _tmpValue);
                _result.add(_item);
              } 
              return _result;
            } finally {
              _cursor.close();
            } 
          }
        });
  }
}
