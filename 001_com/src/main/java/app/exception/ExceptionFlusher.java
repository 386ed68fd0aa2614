/*
 * Drains pending crash records from the database in batches on the reporter's single-thread
 * executor, passing each record to the reporter's CrashFilter.
 */
package app.exception;

import app.database.CrashDatabase;
import app.database.CrashEntity;

import java.util.ArrayList;

public final class ExceptionFlusher implements Runnable {
    public final CrashReporter reporter;

    public ExceptionFlusher(CrashReporter crashReporter) {
        this.reporter = crashReporter;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Although run is posted on the main looper, the work goes to the executor, so database
        // reads stay off the main thread and queue behind crash writes.
        this.reporter.executor.execute(new Runnable() { // from class: app.exception.ExceptionFlusher.1
            @Override // java.lang.Runnable
            public final void run() {
                CrashDatabase.PendingRecordIterator pendingRecordIterator = new CrashDatabase.PendingRecordIterator();
                while (pendingRecordIterator.hasMore) {
                    for (CrashEntity crashEntity : (ArrayList<CrashEntity>) pendingRecordIterator.next()) {
                        ExceptionFlusher.this.reporter.cache.shouldReport(crashEntity);
                    }
                    // remove is called after every batch, whatever the filter returned for its
                    // records.
                    pendingRecordIterator.remove();
                }
            }
        });
    }
}
