/*
 * Implements CallStatDao by binding SQL arguments by hand and mapping cursor rows to
 * CallStatCacheEntity, DailyAggregate and DateRange. Writes go through CoroutinesRoom.execute with
 * the transaction flag set. They then acquire a shared compiled statement, bind it, run it in
 * their own begin/end transaction and release it in a finally block. Suspending reads build and
 * bind a pooled RoomSQLiteQuery first, then run the cursor loop inside CoroutinesRoom.execute with
 * a cancellation signal, returning the query to the pool when done. Every date crosses the
 * database boundary through the one DateConverter held here, which the insert adapter also reaches
 * through its dao reference.
 */
package callstat.cache

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import app.callstat.CallStatCacheEntity
import callstat.cache.CallStatDao.DateRange
import com.oplus.rensalia.statistical.dbHelper.manager.StatDatabase
import com.oplus.rensalia.statistical.quality.callStats.DailyAggregate
import java.time.LocalDate
import java.util.ArrayList
import java.util.concurrent.Callable

/**
 * Accepts the concrete StatDatabase but stores it as RoomDatabase, since only the base API is used
 * below.
 */
internal class CallStatDaoImpl(
  __db: StatDatabase,
) : CallStatDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCallStatCacheEntity: CallStatInsertAdapter

  /**
   * Not private because CallStatInsertAdapter reads it through its dao reference when binding the
   * date column. It is declared above the init block, so Kotlin's initialisation order creates it
   * before this is handed to that adapter.
   */
  val __converter: DateConverter = DateConverter()

  /**
   * Holds the shared DELETE statement that deleteMatching acquires and releases; its SQL is
   * defined in CallStatCacheAdapter below.
   */
  private val __callStatCacheEntityAdapter: CallStatCacheAdapter

  private val __preparedStmtOfDeleteBefore: DeleteBeforeStatement

  private val __preparedStmtOfDeleteInvalid: DeleteInvalidStatement
  init {
    this.__db = __db
    // Passes this so the adapter can reach __converter when it binds an entity.
    this.__insertAdapterOfCallStatCacheEntity = CallStatInsertAdapter(this, __db)
    this.__callStatCacheEntityAdapter = CallStatCacheAdapter(__db)
    this.__preparedStmtOfDeleteBefore = DeleteBeforeStatement(__db)
    this.__preparedStmtOfDeleteInvalid = DeleteInvalidStatement(__db)
  }

  /**
   * The explicit transaction wraps the insert. If insert throws, setTransactionSuccessful is
   * skipped and endTransaction rolls the write back.
   */
  public override suspend fun insertEntry(entry: CallStatCacheEntity): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertAdapterOfCallStatCacheEntity.insert(entry)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun deleteBefore(cutoffDate: LocalDate): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // The shared statement is compiled once and reused; the outer finally releases it even when
      // the delete throws, so the next call can acquire it again.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteBefore.acquire()
      val _argIndex: Int = 1
      // The cutoff is bound as ISO text, so < keeps rows dated on the cutoff day and deletes only
      // earlier days.
      _stmt.bindString(_argIndex, __converter.toDbString(cutoffDate))
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteBefore.release(_stmt)
      }
    }
  })

  public override suspend fun deleteMatching(
    id: Int,
    version: Int?,
    date: LocalDate?,
    hour: Int?,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __callStatCacheEntityAdapter.acquire()
      var _argIndex: Int = 1
      // id is non-nullable in this method, so slot 1 always gets a real value and the delete never
      // spans ids.
      _stmt.bindLong(_argIndex, id.toLong())
      // Each optional filter fills two slots, one for the equality and one for the IS NULL test.
      // Binding NULL to both makes the condition true for every row. Example: version = null gives
      // (version = NULL OR NULL IS NULL), which holds for any version.
      _argIndex = 2
      if (version == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, version.toLong())
      }
      _argIndex = 3
      if (version == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, version.toLong())
      }
      _argIndex = 4
      // The date is converted once and the same string fills slots 4 and 5.
      val _tmp: String? = date?.let { __converter.toDbString(it) }
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, _tmp)
      }
      _argIndex = 5
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, _tmp)
      }
      _argIndex = 6
      if (hour == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, hour.toLong())
      }
      _argIndex = 7
      if (hour == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, hour.toLong())
      }
      // The statement was acquired before this try, so the release below also runs when the
      // transaction fails.
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __callStatCacheEntityAdapter.release(_stmt)
      }
    }
  })

  public override suspend fun queryEntries(
    id: Int?,
    version: Int?,
    date: LocalDate?,
    hour: Int?,
  ): List<CallStatCacheEntity> {
    // Eight placeholders form four pairs: id, version, date and hour, each bound twice with the
    // same value so a null argument disables its condition.
    val _sql: String = "SELECT * FROM call_stat_cache WHERE (? IS NULL OR id = ?) AND (? IS NULL OR version = ?) AND (? IS NULL OR date = ?) AND (? IS NULL OR hour = ?)"
    // Takes a pooled query sized for eight arguments; it goes back to the pool in the finally
    // inside the callable, after the cursor closes.
    val _statement: RoomSQLiteQuery = acquire(_sql, 8)
    var _argIndex: Int = 1
    if (id == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindLong(_argIndex, id.toLong())
    }
    _argIndex = 2
    if (id == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindLong(_argIndex, id.toLong())
    }
    _argIndex = 3
    if (version == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindLong(_argIndex, version.toLong())
    }
    _argIndex = 4
    if (version == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindLong(_argIndex, version.toLong())
    }
    _argIndex = 5
    val _tmp: String? = date?.let { __converter.toDbString(it) }
    if (_tmp == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, _tmp)
    }
    _argIndex = 6
    // Converted again for the second date slot; the string equals _tmp, so both slots agree.
    val _tmp_1: String? = date?.let { __converter.toDbString(it) }
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, _tmp_1)
    }
    _argIndex = 7
    if (hour == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindLong(_argIndex, hour.toLong())
    }
    _argIndex = 8
    if (hour == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindLong(_argIndex, hour.toLong())
    }
    // Lets Room cancel the running SQLite query when the calling coroutine is cancelled.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // false runs the read without a transaction wrapper; the callable does the cursor work on
    // Room's query context.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<CallStatCacheEntity>> {
      public override fun call(): List<CallStatCacheEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Column positions are looked up by name once, before the loop, instead of for every
          // row. Each lookup throws if SELECT * does not return that column.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_cursor, "version")
          val _columnIndexOfDate: Int = getColumnIndexOrThrow(_cursor, "date")
          val _columnIndexOfHour: Int = getColumnIndexOrThrow(_cursor, "hour")
          val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_cursor, "frequency")
          val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_cursor, "duration")
          // Presized to the cursor's row count so the list does not grow while filling.
          val _result: ArrayList<CallStatCacheEntity> = ArrayList<CallStatCacheEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: CallStatCacheEntity
            val _tmpId: Int
            _tmpId = _cursor.getInt(_columnIndexOfId)
            val _tmpVersion: Int
            _tmpVersion = _cursor.getInt(_columnIndexOfVersion)
            val _tmpDate: LocalDate
            // Declared non-null: a NULL date fails on this assignment, and an empty string makes
            // LocalDate.parse throw. deleteInvalid exists to remove such rows.
            val _tmp_2: String = _cursor.getString(_columnIndexOfDate)
            _tmpDate = __converter.parseDate(_tmp_2)
            val _tmpHour: Int
            _tmpHour = _cursor.getInt(_columnIndexOfHour)
            val _tmpFrequency: Long
            _tmpFrequency = _cursor.getLong(_columnIndexOfFrequency)
            val _tmpDuration: Long
            _tmpDuration = _cursor.getLong(_columnIndexOfDuration)
            // Argument order must follow the entity constructor: id, version, date, hour,
            // frequency, duration.
            _item = CallStatCacheEntity(_tmpId,_tmpVersion,_tmpDate,_tmpHour,_tmpFrequency,_tmpDuration)
            _result.add(_item)
          }
          return _result
        } finally {
          // The cursor is closed and the query returned to the pool even when mapping a row
          // throws.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  public override suspend fun loadAllEntries(): List<CallStatCacheEntity> {
    val _sql: String = "SELECT * FROM call_stat_cache"
    // No arguments, so the pooled query is acquired with a count of 0.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<CallStatCacheEntity>> {
      public override fun call(): List<CallStatCacheEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_cursor, "version")
          val _columnIndexOfDate: Int = getColumnIndexOrThrow(_cursor, "date")
          val _columnIndexOfHour: Int = getColumnIndexOrThrow(_cursor, "hour")
          val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_cursor, "frequency")
          val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_cursor, "duration")
          val _result: ArrayList<CallStatCacheEntity> = ArrayList<CallStatCacheEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: CallStatCacheEntity
            val _tmpId: Int
            _tmpId = _cursor.getInt(_columnIndexOfId)
            val _tmpVersion: Int
            _tmpVersion = _cursor.getInt(_columnIndexOfVersion)
            val _tmpDate: LocalDate
            val _tmp: String = _cursor.getString(_columnIndexOfDate)
            _tmpDate = __converter.parseDate(_tmp)
            val _tmpHour: Int
            _tmpHour = _cursor.getInt(_columnIndexOfHour)
            val _tmpFrequency: Long
            _tmpFrequency = _cursor.getLong(_columnIndexOfFrequency)
            val _tmpDuration: Long
            _tmpDuration = _cursor.getLong(_columnIndexOfDuration)
            _item = CallStatCacheEntity(_tmpId,_tmpVersion,_tmpDate,_tmpHour,_tmpFrequency,_tmpDuration)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Runs synchronously on the caller's thread rather than through CoroutinesRoom, so there is no
   * cancellation signal.
   */
  public override fun loadEntriesBetween(startDate: LocalDate, endDate: LocalDate):
      ArrayList<CallStatCacheEntity> {
    val _sql: String = "SELECT * FROM call_stat_cache WHERE date BETWEEN ? AND ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    val _tmp: String = __converter.toDbString(startDate)
    _statement.bindString(_argIndex, _tmp)
    _argIndex = 2
    val _tmp_1: String = __converter.toDbString(endDate)
    _statement.bindString(_argIndex, _tmp_1)
    // Room rejects this blocking call when the current thread is inside a suspending transaction.
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_cursor, "version")
      val _columnIndexOfDate: Int = getColumnIndexOrThrow(_cursor, "date")
      val _columnIndexOfHour: Int = getColumnIndexOrThrow(_cursor, "hour")
      val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_cursor, "frequency")
      val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_cursor, "duration")
      val _result: ArrayList<CallStatCacheEntity> = ArrayList<CallStatCacheEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: CallStatCacheEntity
        val _tmpId: Int
        _tmpId = _cursor.getInt(_columnIndexOfId)
        val _tmpVersion: Int
        _tmpVersion = _cursor.getInt(_columnIndexOfVersion)
        val _tmpDate: LocalDate
        val _tmp_2: String
        _tmp_2 = _cursor.getString(_columnIndexOfDate)
        _tmpDate = __converter.parseDate(_tmp_2)
        val _tmpHour: Int
        _tmpHour = _cursor.getInt(_columnIndexOfHour)
        val _tmpFrequency: Long
        _tmpFrequency = _cursor.getLong(_columnIndexOfFrequency)
        val _tmpDuration: Long
        _tmpDuration = _cursor.getLong(_columnIndexOfDuration)
        _item = CallStatCacheEntity(_tmpId,_tmpVersion,_tmpDate,_tmpHour,_tmpFrequency,_tmpDuration)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public override suspend fun deleteInvalid(
    id: Int?,
    version: Int?,
    hour: Int?,
    frequency: Int?,
    duration: Long?,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // The SQL always requires date IS NULL or date = '', so the five pairs of slots below can
      // only narrow which of those rows are deleted.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteInvalid.acquire()
      var _argIndex: Int = 1
      if (id == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, id.toLong())
      }
      _argIndex = 2
      if (id == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, id.toLong())
      }
      _argIndex = 3
      if (version == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, version.toLong())
      }
      _argIndex = 4
      if (version == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, version.toLong())
      }
      _argIndex = 5
      if (hour == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, hour.toLong())
      }
      _argIndex = 6
      if (hour == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, hour.toLong())
      }
      _argIndex = 7
      if (frequency == null) {
        _stmt.bindNull(_argIndex)
      } else {
        // frequency arrives as Int and is widened to Long for binding.
        _stmt.bindLong(_argIndex, frequency.toLong())
      }
      _argIndex = 8
      if (frequency == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, frequency.toLong())
      }
      _argIndex = 9
      if (duration == null) {
        _stmt.bindNull(_argIndex)
      } else {
        // duration is already Long, so it binds without conversion.
        _stmt.bindLong(_argIndex, duration)
      }
      _argIndex = 10
      if (duration == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, duration)
      }
      // Same pattern as the other deletes: release in the outer finally, and rollback if
      // executeUpdateDelete throws.
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteInvalid.release(_stmt)
      }
    }
  })

  public override suspend fun loadSummariesBetween(startDate: LocalDate, endDate: LocalDate):
      List<DailyAggregate> {
    val _sql: String = "\n        SELECT id, version, date, \n               SUM(frequency) AS totalFrequency,\n               SUM(duration) AS totalDuration\n        FROM call_stat_cache\n        WHERE date BETWEEN ? AND ?\n        GROUP BY id, version, date\n        ORDER BY date ASC\n        "
    // Two arguments: the inclusive start and end of the BETWEEN range, both bound as ISO text.
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    val _tmp: String = __converter.toDbString(startDate)
    _statement.bindString(_argIndex, _tmp)
    _argIndex = 2
    val _tmp_1: String = __converter.toDbString(endDate)
    _statement.bindString(_argIndex, _tmp_1)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<DailyAggregate>> {
      public override fun call(): List<DailyAggregate> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Columns are read by position in the SELECT order id, version, date, totalFrequency,
          // totalDuration. Reordering the SELECT would silently mis-map these fields.
          val _result: ArrayList<DailyAggregate> = ArrayList<DailyAggregate>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: DailyAggregate
            val _tmpId: Int
            _tmpId = _cursor.getInt(0)
            val _tmpVersion: Int
            _tmpVersion = _cursor.getInt(1)
            val _tmpDate: LocalDate
            val _tmp_2: String = _cursor.getString(2)
            _tmpDate = __converter.parseDate(_tmp_2)
            val _tmpTotalFrequency: Long
            // SUM over integer columns returns an integer, read as Long. Example: frequencies 3
            // and 2 for one id, version and date give 5.
            _tmpTotalFrequency = _cursor.getLong(3)
            val _tmpTotalDuration: Long
            _tmpTotalDuration = _cursor.getLong(4)
            _item =
                DailyAggregate(_tmpId,_tmpVersion,_tmpDate,_tmpTotalFrequency,_tmpTotalDuration)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Reads the oldest and newest stored dates in one pass; MIN and MAX on ISO text match calendar
   * order.
   */
  public override suspend fun loadDateRange(): DateRange? {
    val _sql: String = "SELECT MIN(date) as minDate, MAX(date) as maxDate  FROM call_stat_cache"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<DateRange?> {
      public override fun call(): DateRange? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // An aggregate query without GROUP BY yields exactly one row, so on an empty table this
          // row holds two NULLs.
          val _result: DateRange?
          if (_cursor.moveToFirst()) {
            // Each bound is null-checked before parsing, because an empty table returns NULL for
            // both MIN and MAX.
            val _tmpMinDate: LocalDate?
            val _tmp: String?
            if (_cursor.isNull(0)) {
              _tmp = null
            } else {
              _tmp = _cursor.getString(0)
            }
            _tmpMinDate = _tmp?.let { __converter.parseDate(it) }
            val _tmpMaxDate: LocalDate?
            val _tmp_1: String?
            if (_cursor.isNull(1)) {
              _tmp_1 = null
            } else {
              _tmp_1 = _cursor.getString(1)
            }
            _tmpMaxDate = _tmp_1?.let { __converter.parseDate(it) }
            _result = DateRange(_tmpMinDate,_tmpMaxDate)
          } else {
            // Runs only if the cursor has no row at all.
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * No arguments, so all rows are grouped; the positional column reads below follow the same
   * SELECT order as loadSummariesBetween.
   */
  public override suspend fun loadSummaries(): List<DailyAggregate> {
    val _sql: String = "\n        SELECT id, version, date, \n               SUM(frequency) AS totalFrequency,\n               SUM(duration) AS totalDuration\n        FROM call_stat_cache\n        GROUP BY id, version, date\n        ORDER BY date ASC\n        "
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<DailyAggregate>> {
      public override fun call(): List<DailyAggregate> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: ArrayList<DailyAggregate> = ArrayList<DailyAggregate>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: DailyAggregate
            val _tmpId: Int
            _tmpId = _cursor.getInt(0)
            val _tmpVersion: Int
            _tmpVersion = _cursor.getInt(1)
            val _tmpDate: LocalDate
            val _tmp: String = _cursor.getString(2)
            _tmpDate = __converter.parseDate(_tmp)
            val _tmpTotalFrequency: Long
            _tmpTotalFrequency = _cursor.getLong(3)
            val _tmpTotalDuration: Long
            _tmpTotalDuration = _cursor.getLong(4)
            _item =
                DailyAggregate(_tmpId,_tmpVersion,_tmpDate,_tmpTotalFrequency,_tmpTotalDuration)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }
}

/**
 * Insert statement for insertEntry; REPLACE matches the @Insert conflict strategy.
 */
internal class CallStatInsertAdapter(
  private val dao: CallStatDaoImpl,
  db: RoomDatabase,
) : EntityInsertionAdapter<CallStatCacheEntity>(db) {
  /**
   * The column list fixes slot order, and bind below must fill slots 1 to 6 in exactly this order.
   */
  override fun createQuery(): String =
      "INSERT OR REPLACE INTO `call_stat_cache` (`id`,`version`,`date`,`hour`,`frequency`,`duration`) VALUES (?,?,?,?,?,?)"

  override fun bind(statement: SupportSQLiteStatement, entity: CallStatCacheEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindLong(2, entity.version.toLong())
    // The date goes in as ISO text through the owning DAO's converter, so it compares correctly
    // with the strings the delete and range queries bind.
    statement.bindString(3, dao.__converter.toDbString(entity.date))
    statement.bindLong(4, entity.hour.toLong())
    statement.bindLong(5, entity.frequency)
    statement.bindLong(6, entity.duration)
  }
}

/**
 * Statement for deleteMatching, with the seven arguments that method binds.
 */
internal class CallStatCacheAdapter(db: RoomDatabase) : SharedSQLiteStatement(db) {
  /**
   * Slot 1 is id; slots 2–3, 4–5 and 6–7 are the version, date and hour pairs, and deleteMatching
   * binds each pair with the same value.
   */
  override fun createQuery(): String =
      "DELETE FROM call_stat_cache WHERE id = ? AND (version = ? OR ? IS NULL) AND (date = ? OR ? IS NULL) AND (hour = ? OR ? IS NULL)"
}

/**
 * Shared statement for deleteBefore; its single slot takes the ISO cutoff date.
 */
internal class DeleteBeforeStatement(db: RoomDatabase) : SharedSQLiteStatement(db) {
  override fun createQuery(): String = "DELETE FROM call_stat_cache WHERE date < ?"
}

/**
 * Shared statement for deleteInvalid: ten slots in five pairs, for id, version, hour, frequency
 * and duration, each bound twice with the same value or NULL.
 */
internal class DeleteInvalidStatement(db: RoomDatabase) : SharedSQLiteStatement(db) {
  override fun createQuery(): String =
      "DELETE FROM call_stat_cache WHERE (date IS NULL OR date = '') AND (id = ? OR ? IS NULL) AND (version = ? OR ? IS NULL) AND (hour = ? OR ? IS NULL) AND (frequency = ? OR ? IS NULL) AND (duration = ? OR ? IS NULL)"
}
