/*
 * Records uncaught exceptions into a local SQLite cache and then passes them on to the handler
 * that was installed before. The constructor installs the instance as the default handler and
 * schedules an ExceptionFlusher on the main looper. When a thread dies, a snapshot of the
 * registered StatusManager records is turned into at most one CrashEntity per module, keyed by a
 * hex digest of the stack trace, and written on the single-thread executor while the crashing
 * thread waits. Every fifth completed write schedules another flush, which runs on the same
 * executor, so writes and flushes never overlap.
 */
package app.exception;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.database.CrashDatabase;
import app.database.CrashEntity;
import app.database.DatabaseOpener;
import app.log.ErrorLog;
import com.oplus.nearx.track.StatusManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public static volatile CrashReporter instance;
    public final ExecutorService executor;
    /**
     * Number of crash writes since the last triggered flush; only read and written on the executor
     * thread.
     */
    public int flushCount;
    public final Handler mainHandler;
    /**
     * Field initializers run before the constructor body, so this holds the handler that was
     * installed before the constructor replaces it, and it may be null.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Raw set of StatusManager entries whose crashInfo is read at crash time; uncaughtException
     * copies it first so the executor iterates a snapshot.
     */
    public final HashSet records = new HashSet();
    public final CrashFilter cache = new CrashFilter(4);

    public CrashReporter() {
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        this.executor = newSingleThreadExecutor;
        Handler handler = new Handler(Looper.getMainLooper());
        this.mainHandler = handler;
        this.flushCount = 0;
        // Becomes the handler for every thread without its own handler; the earlier one, kept in
        // defaultHandler, is still called after each crash is recorded.
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The first flush of pending records runs five seconds after construction.
        handler.postDelayed(new ExceptionFlusher(this), 5000L);
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public final void uncaughtException(final Thread thread, final Throwable throwable) {
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        final HashSet hashSet = new HashSet(this.records);
        FutureTask futureTask = new FutureTask(new Callable() { // from class: app.exception.CrashReporter.1
            @Override // java.util.concurrent.Callable
            public final Object call() {
                ArrayList arrayList = new ArrayList();
                Iterator it = hashSet.iterator();
                while (it.hasNext()) {
                    arrayList.add(((StatusManager) it.next()).crashInfo);
                }
                Thread crashedThread = thread;
                Throwable error = throwable;
                HashMap hashMap = new HashMap();
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    CrashInfo crashInfo = (CrashInfo) it2.next();
                    // The stack trace is written into the shared CrashInfo object itself, so each
                    // record keeps the last crash it saw.
                    crashInfo.stackTrace = Log.getStackTraceString(error);
                    ErrorLog errorLog = crashInfo.config;
                    // Each module's ErrorLog decides whether this thread and error concern it;
                    // modules that decline get no entity.
                    if (errorLog.shouldHandle(crashedThread, error)) {
                        CrashEntity crashEntity = new CrashEntity();
                        crashEntity.moduleId = crashInfo.moduleId;
                        try {
                            crashEntity.kvProperties = CrashInfo.toJson(null).toString();
                        } catch (Exception unused) {
                        }
                        crashEntity.moduleVersion = errorLog.getModuleVersion();
                        crashEntity.exception = crashInfo.stackTrace;
                        String str = crashInfo.stackTrace;
                        char[] hexDigits = HexDigest.HEX_DIGITS;
                        // hex digest of the stack trace, empty when there is none
                        String md5 = "";
                        if (!TextUtils.isEmpty(str)) {
                            byte[] bytes = str.getBytes();
                            // The digest object is a shared static instance; digest() also resets
                            // it, so the next crash starts from an empty state.
                            MessageDigest messageDigest = HexDigest.MESSAGE_DIGEST;
                            messageDigest.update(bytes);
                            byte[] digest = messageDigest.digest();
                            int length = digest.length;
                            StringBuffer stringBuffer = new StringBuffer(length * 2);
                            for (int i = 0; i < length; i++) {
                                byte b = digest[i];
                                char[] digits = HexDigest.HEX_DIGITS;
                                // Each byte yields two characters, high nibble first: byte -1
                                // masked with 0xf0 and shifted gives 15, and its low nibble b & 15
                                // is also 15, which is why the buffer is sized length * 2.
                                char c = digits[(b & 0xf0) >> 4];
                                char c2 = digits[b & 15];
                                stringBuffer.append(c);
                                stringBuffer.append(c2);
                            }
                            md5 = stringBuffer.toString();
                        }
                        crashEntity.md5 = md5;
                        crashEntity.eventTime = System.currentTimeMillis();
                        long j = crashEntity.moduleId;
                        // Only the first accepted entity per module id is kept, so one crash
                        // writes at most one row per module.
                        if (!hashMap.containsKey(Long.valueOf(j))) {
                            hashMap.put(Long.valueOf(j), crashEntity);
                        }
                    }
                }
                ArrayList entities = new ArrayList(hashMap.values());
                if (!entities.isEmpty()) {
                    synchronized (CrashDatabase.LOCK) {
                        SQLiteDatabase database = null;
                        Cursor cursor = null;
                        try {
                            database = DatabaseOpener.open();
                            database.beginTransaction();
                            ContentValues contentValues = new ContentValues();
                            Iterator it3 = entities.iterator();
                            Cursor cursor2 = null;
                            while (it3.hasNext()) {
                                CrashEntity crashEntity2 = (CrashEntity) it3.next();
                                String[] selectionArgs = {String.valueOf(crashEntity2.moduleId), crashEntity2.md5};
                                // A row with the same module id and digest counts as the same
                                // crash and is updated instead of duplicated.
                                cursor2 = database.query("table_exception_cache", null, "module_id =? AND md5 =? ", selectionArgs, null, null, null);
                                cursor = cursor2;
                                if (cursor2 == null || !cursor.moveToFirst()) {
                                    CrashDatabase.fill(contentValues, crashEntity2, null);
                                    database.insert("table_exception_cache", null, contentValues);
                                } else {
                                    // The existing row is read back and passed to fill so the
                                    // stored entry can be combined with the new one.
                                    CrashDatabase.fill(contentValues, crashEntity2, CrashEntity.fromCursor(cursor));
                                    database.update("table_exception_cache", contentValues, "module_id =? AND md5 =? ", selectionArgs);
                                }
                                CrashDatabase.closeCursor(cursor);
                            }
                            database.setTransactionSuccessful();
                            CrashDatabase.closeCursor(cursor);
                        } catch (Exception e) {
                            CrashDatabase.closeCursor(cursor);
                        } catch (Throwable fatal) {
                            CrashDatabase.closeCursor(cursor);
                            CrashDatabase.closeDatabase(database);
                            throw fatal;
                        }
                        CrashDatabase.closeDatabase(database);
                    }
                }
                CrashReporter crashReporter = CrashReporter.this;
                int i2 = crashReporter.flushCount + 1;
                crashReporter.flushCount = i2;
                // Every fifth completed write resets the count and posts a flush to the main
                // looper, which hands the work back to the executor.
                if (i2 >= 5) {
                    crashReporter.flushCount = 0;
                    ExceptionFlusher exceptionFlusher = new ExceptionFlusher(crashReporter);
                    crashReporter.mainHandler.postDelayed(exceptionFlusher, 0L);
                }
                return Boolean.TRUE;
            }
        });
        this.executor.execute(futureTask);
        try {
            // The crashing thread waits until the write finishes, so the record is stored before
            // control passes to the previous handler.
            futureTask.get();
        } catch (Exception unused) {
            // Failures while waiting, including an ExecutionException wrapping anything the task
            // threw, still forward the crash to the previous handler when one exists.
            if (uncaughtExceptionHandler == null) {
                return;
            }
            uncaughtExceptionHandler.uncaughtException(thread, throwable);
            return;
        } catch (Throwable fatal) {
            // Any other Throwable while waiting is forwarded to the previous handler and then
            // rethrown.
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(thread, throwable);
            }
            throw fatal;
        }
        if (uncaughtExceptionHandler == null) {
            return;
        }
        uncaughtExceptionHandler.uncaughtException(thread, throwable);
    }
}
