/*
 * Moves track upload work onto one background thread for each app id. Callers post Messages
 * through sendImmediately or sendDelayed, which share a lock and skip a message whose what code is
 * already queued, so repeated requests collapse into one. WorkerHandler runs on that thread and
 * chooses work by the what code: 10 uploads one TrackBean, the 100 and 300 groups flush TIMING or
 * HASH records with the policy in arg2, 400 flushes everything, and 1281 or 50351 forward a
 * notification.
 */
package app.track.upload

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.oplus.nearx.track.internal.common.UploadType
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.upload.TrackUploadActions
import com.oplus.nearx.track.internal.utils.LogUtil

class TrackUploadWorker(
        private val appId: Long,
        trackUploadManager: TrackUploadActions
) {

    /**
     * Makes each hasMessages check and the send that follows it one step, so two callers cannot
     * both pass the check and enqueue the same code.
     */
    private val lock = Any()

    private val handler: Handler?

    init {
        // The thread name includes appId so each worker's thread can be told apart, and the thread
        // is started before its looper is read because the looper exists only once the thread is
        // running.
        val workerThread = HandlerThread("com.oplus.nearx.track.internal.upload.TrackUploadManager.Worker.$appId", Thread.NORM_PRIORITY)
        workerThread.start()
        handler = WorkerHandler(workerThread.looper, trackUploadManager)
    }

    fun sendImmediately(message: Message) {
        synchronized(lock) {
            if (handler == null) {
                LogUtil.logger.w(TAG_WORKER, "Dead worker dropping a message: " + message.what)
                return
            }
            // Code 10 skips deduplication because each such message carries its own TrackBean,
            // while any other code is dropped if a message with the same code is still pending.
            if (message.what != 10 && handler!!.hasMessages(message.what)) {
                // 消息队列里面已经有这个消息了
                return
            }
            LogUtil.logger.d(TAG_WORKER, "appId=[$appId] send immediately messageId=[${message.what}]---current thread[${Thread.currentThread()}]", null)
            handler!!.sendMessage(message)
        }
    }

    fun sendDelayed(message: Message, delayMillis: Long) {
        synchronized(lock) {
            if (handler == null) {
                LogUtil.logger.w(TAG_WORKER, "Dead worker dropping a message: " + message.what)
                return
            }
            // Unlike sendImmediately, no code is exempt here, so a second delayed code-10 message
            // is dropped while one is still pending.
            if (!handler!!.hasMessages(message.what)) {
                LogUtil.logger.d(TAG_WORKER, "appId=[$appId] delay ${delayMillis}ms send messageId=[${message.what}]---current thread[${Thread.currentThread()}]", null)
                handler!!.sendMessageDelayed(message, delayMillis)
            } else {
                LogUtil.logger.w(TAG_WORKER, "appId=[$appId] mHandler has Messages what: ${message.what}")
            }
        }
    }

    class WorkerHandler(
            looper: Looper,
            private val uploadManager: TrackUploadActions
    ) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            try {
                val appId = msg.arg1.toLong()
                val policy = msg.arg2
                LogUtil.logger.d(TAG_WORKER, "appId[$appId] do upload messageId=[${msg.what}]", null)

                when (msg.what) {
                    10 -> {
                        val trackBean = msg.obj as TrackBean
                        uploadManager.uploadWithTrackBean(trackBean)
                    }
                    100,
                    101,
                    110,
                    111 -> {
                        // 清理 TIMING 事件
                        uploadManager.flush(UploadType.TIMING.value(), policy)
                    }
                    300,
                    301,
                    310,
                    311 -> {
                        // 清理 HASH 事件
                        uploadManager.flush(UploadType.HASH.value(), policy)
                    }
                    400 -> {
                        uploadManager.flushAll()
                    }

                    // Here arg2 is read as an event code rather than a flush policy, and obj must
                    // be a String, or the cast throws a ClassCastException that the catch below
                    // logs.
                    1281,
                    50351 -> {
                        val event = msg.obj as String
                        val eventCode = msg.arg2
                        LogUtil.logger.d(TAG_WORKER, "do delay notifyUpdate($event, $eventCode)", null)
                        ContextManager.getTrackApi(appId).updateNotifier.notifyUpdate(eventCode, event)
                    }

                    else -> {
                        LogUtil.logger.w(TAG_WORKER, "Unexpected message received by TrackData worker: $msg")
                    }
                }

            } catch (e: RuntimeException) {
                LogUtil.logger.w(TAG_WORKER, "Worker throw an unhandled exception", e)
            }
        }
    }

    companion object {
        private const val TAG_WORKER = "Worker"
    }

}
