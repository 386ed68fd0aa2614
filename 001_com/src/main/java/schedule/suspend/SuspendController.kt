/*
 * Records OAP processes being suspended and passes suspend requests to their mutex group. One
 * read/write lock guards suspendingOaps, and its readLock and writeLock are exposed to callers;
 * trySuspendOap holds the write lock only while recording the entry, then calls suspendOap after
 * unlocking.
 */
package schedule.suspend

import android.os.SystemClock
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.schedule.data.OapInfo
import java.util.LinkedHashSet
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * 控制Oap挂起操作.
 */
internal object SuspendController {
    private val lock = ReentrantReadWriteLock()
    val readLock = lock.readLock()
    val writeLock = lock.writeLock()

    // 正在Suspend的进程队列
    // must operation in writeLock
    val suspendingOaps = LinkedHashSet<OapInfo>()

    fun trySuspendOap(
        oapInfo: OapInfo,
        direction: Int,
        reason: Int,
    ) {
        val unitId = oapInfo.runningConfig?.unitId
        val mutexGroup = oapInfo.mutexGroup
        val oapName = oapInfo.oapName
        // Without both a unit id and a mutex group, nothing is recorded or suspended; the request
        // is only logged as an error.
        if (unitId != null && mutexGroup != null) {
            LogUtil.info(TAG, "trySuspendOap: $oapName $unitId policy=$direction reason=$reason")
            writeLock.lock()
            try {
                // Matched by oapName, so a repeat request refreshes the existing entry's timestamp
                // instead of adding a second entry.
                val f = suspendingOaps.firstOrNull { info -> info.oapName == oapName }
                if (f != null) {
                    f.lastUpdate = SystemClock.elapsedRealtime()
                    LogUtil.warn(
                        TAG,
                        "onOapSuspendStarted: $f reset suspend time, oap=$oapInfo reason=$reason suspendingOapSet=$suspendingOaps",
                    )
                } else {
                    oapInfo.lastUpdate = SystemClock.elapsedRealtime()
                    LogUtil.info(
                        TAG,
                        "onOapSuspendStarted: ${suspendingOaps.add(oapInfo)} oap=$oapInfo reason=$reason suspendingOapSet=$suspendingOaps",
                    )
                }
            } finally {
                writeLock.unlock()
            }
            // Runs outside the lock and for new and repeated requests alike.
            mutexGroup.suspendOap(unitId.toString(), direction)
        } else {
            LogUtil.error(
                TAG,
                "trySuspendOap: error $oapName $unitId policy=$direction reason=$reason refRuntime=$mutexGroup",
            )
        }
    }

    private const val TAG = "SuspendController"
}
