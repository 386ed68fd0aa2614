/*
 * Supplies threads for an executor by handing each runnable to
 * DelayExecutor$dispatcher$2.createThread.
 */
package app.thread;

import com.oplus.opool.thread.executor.DelayExecutor$dispatcher$2;

import java.util.concurrent.ThreadFactory;

public final class DispatcherThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return DelayExecutor$dispatcher$2.createThread(runnable);
    }
}
