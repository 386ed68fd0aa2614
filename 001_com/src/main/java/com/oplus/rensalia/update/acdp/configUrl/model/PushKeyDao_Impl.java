/*
 * Single and list inserts share one INSERT OR REPLACE adapter. Both reads go through query, which
 * maps rows to PushKey in id order. The id-list delete and status update compile SQL sized to the
 * list on each call. The interface's default methods run while this class holds a transaction
 * around them. Because Android's SQLite transactions nest, any inner write commits only when that
 * outer transaction ends successfully.
 */
package com.oplus.rensalia.update.acdp.configUrl.model;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.oplus.rensalia.update.acdp.data.PushKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room-backed PushKeyDao over pushkey_table, whose key is id, in the shape Room's annotation
 * processor gives it. Each write and each @Transaction method runs in its own transaction; the
 * interface's own methods (replace, mark updated) run inside one.
 */
public final class PushKeyDao_Impl implements PushKeyDao {
  private final RoomDatabase __db;

  /**
   * Compiled once and reused for single and list inserts. OR REPLACE makes a row with an existing
   * id overwrite the stored one instead of failing.
   */
  private final EntityInsertionAdapter<PushKey> __insertionAdapterOfPushKey;

  /**
   * A reusable compiled DELETE, which deleteAllPushKeys acquires and releases on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPushKeys;

  public PushKeyDao_Impl(@NonNull RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPushKey = new EntityInsertionAdapter<PushKey>(__db) {
      @NonNull
      public String createQuery() {
        return "INSERT OR REPLACE INTO `pushkey_table` (`id`,`key`,`unitType`,`url`,`fileDownloadPriority`,`status`) VALUES (?,?,?,?,?,?)";
      }

      public void bind(@NonNull SupportSQLiteStatement stmt, @NonNull PushKey value) {
        // Bind positions follow the column order of the INSERT, 1 to 6. Priority and status go in
        // as longs and come back through getInt.
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getKey());
        stmt.bindString(3, value.getUnitType());
        stmt.bindString(4, value.getUrl());
        stmt.bindLong(5, value.getFileDownloadPriority());
        stmt.bindLong(6, value.getStatus());
      }
    };
    this.__preparedStmtOfDeleteAllPushKeys = new SharedSQLiteStatement(__db) {
      @NonNull
      public String createQuery() {
        return "DELETE FROM pushkey_table";
      }
    };
  }

  /**
   * This DAO needs no type converters.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  public void insertPushKey(PushKey pushKey) {
    // Room's guard against calling this blocking method from inside a suspending transaction.
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfPushKey.insert(pushKey);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  public void insertAllPushKeys(List<PushKey> pushKeys) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // All rows go in under one transaction: if any insert throws, setTransactionSuccessful is
      // skipped and none of them are kept.
      this.__insertionAdapterOfPushKey.insert(pushKeys);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  public List<PushKey> getAllPushKeys() {
    // ids are TEXT, so rows sort as strings; for example, "10" sorts before "9".
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM pushkey_table ORDER BY id", 0);
    return query(_statement);
  }

  public List<PushKey> getPushKeysByStatus(int status) {
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM pushkey_table WHERE status = ? ORDER BY id", 1);
    _statement.bindLong(1, status);
    return query(_statement);
  }

  /**
   * Runs a @Transaction query and reads each row into a PushKey; columns are looked up by name.
   */
  private List<PushKey> query(RoomSQLiteQuery _statement) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
      try {
        int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
        int _cursorIndexOfUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "unitType");
        int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
        int _cursorIndexOfFileDownloadPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "fileDownloadPriority");
        int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
        // An empty table yields an empty list, never null. The getColumnIndexOrThrow calls above
        // fail fast if a column is missing.
        List<PushKey> _result = new ArrayList<>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          _result.add(new PushKey(
              _cursor.getString(_cursorIndexOfId),
              _cursor.getString(_cursorIndexOfKey),
              _cursor.getString(_cursorIndexOfUnitType),
              _cursor.getString(_cursorIndexOfUrl),
              _cursor.getInt(_cursorIndexOfFileDownloadPriority),
              _cursor.getInt(_cursorIndexOfStatus)));
        }
        // Reached only after every row is read; a failure while mapping ends the transaction
        // without marking it successful.
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        // Both steps run on every path: the cursor is closed and the query goes back to Room's
        // pool, so neither may be used after this.
        _cursor.close();
        _statement.release();
      }
    } finally {
      this.__db.endTransaction();
    }
  }

  public List<PushKey> getPushKeysByStatusZero() {
    this.__db.beginTransaction();
    try {
      // Calls the interface's default body, and the surrounding transaction makes whatever it does
      // against the database a single unit.
      List<PushKey> _result = PushKeyDao.super.getPushKeysByStatusZero();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  /**
   * The SQL is rebuilt on each call because the number of placeholders equals ids.size().
   */
  public int deleteKeysByIds(List<String> ids) {
    this.__db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM pushkey_table WHERE id IN (");
    // Adds one ? per id. Three ids give "DELETE FROM pushkey_table WHERE id IN (?,?,?)", bound
    // from index 1 in list order.
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    SupportSQLiteStatement _stmt = this.__db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (String _item : ids) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    this.__db.beginTransaction();
    try {
      // The count of rows removed; ids not in the table add nothing to it.
      int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  public void deleteAllPushKeys() {
    this.__db.assertNotSuspendingTransaction();
    // Released in the outer finally, so the shared statement is returned even when the delete or
    // the commit throws.
    SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAllPushKeys.acquire();
    try {
      this.__db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfDeleteAllPushKeys.release(_stmt);
    }
  }

  /**
   * The status is bound first, then one placeholder per id.
   */
  public int updateStatusByIds(List<String> ids, int status) {
    this.__db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE pushkey_table SET status = ? WHERE id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    SupportSQLiteStatement _stmt = this.__db.compileStatement(_stringBuilder.toString());
    _stmt.bindLong(1, status);
    // Index 1 holds the status, so ids start at 2. For example, status 1 with ids a and b runs
    // "SET status = ? WHERE id IN (?,?)" bound as 1, a, b.
    int _argIndex = 2;
    for (String _item : ids) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    this.__db.beginTransaction();
    try {
      // Returns how many rows matched an id, which is fewer than ids.size() when some ids are
      // absent or repeated.
      int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  public void replaceAllPushKeys(List<PushKey> newKeys) {
    this.__db.beginTransaction();
    try {
      // If the default body throws, the transaction ends unmarked and none of its changes stay, so
      // the table is never left half replaced.
      PushKeyDao.super.replaceAllPushKeys(newKeys);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  public void replacePartialKeys(List<PushKey> newKeys) {
    this.__db.beginTransaction();
    try {
      // Same rule as replaceAllPushKeys: the default body's changes commit together or not at all.
      PushKeyDao.super.replacePartialKeys(newKeys);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  public int updateStatusOneByIds(List<String> ids) {
    this.__db.beginTransaction();
    try {
      // The count comes from the default body and is returned only after the transaction is marked
      // successful.
      int _result = PushKeyDao.super.updateStatusOneByIds(ids);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }
}
