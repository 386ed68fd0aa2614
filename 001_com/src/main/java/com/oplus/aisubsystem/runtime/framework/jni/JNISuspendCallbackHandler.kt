/*
 * Keeps one shared handler per process. It lazily builds two callback stubs, one for decoding and
 * one for pipeline. Each stub answers a query by reading the package's oap_id and returns 1 when
 * the status manager reports that id as suspended, and 0 otherwise. suspendInfer and resetInfer
 * write that same manager's flag for an id, which is how this class changes the callbacks'
 * answers. The singleton and each stub are created once with double-checked locking, and the two
 * stubs use separate locks.
 */
package com.oplus.aisubsystem.runtime.framework.jni

import android.util.Log
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.core.callback.IProcessCallback

/**
 * @className JNISuspendCallbackHandler
 **/
class JNISuspendCallbackHandler {
    companion object {
        private const val TAG = "JNISuspendCallbackHandler"

        /**
         * Volatile so a thread that reads the field outside the lock sees a fully constructed
         * instance, which the double-checked locking below depends on.
         */
        @Volatile
        private var sInstance: JNISuspendCallbackHandler? = null

        @JvmStatic
        fun getInstance(): JNISuspendCallbackHandler {
            if (sInstance == null) {
                synchronized(JNISuspendCallbackHandler::class.java) {
                    // Checked again inside the lock because a second thread may have waited here
                    // while the first one created the instance.
                    if (sInstance == null) {
                        sInstance = JNISuspendCallbackHandler()
                    }
                }
            }
            return sInstance!!
        }
    }

    private val mSuspendPipelineLock = Any()
    private val mSuspendDecodingLock = Any()
    private val mSuspendStatusManager: JNISuspendStatusManager = JNISuspendStatusManager.getInstance()

    @Volatile
    private var mSuspendDecodingCallback: IProcessCallback? = null
    @Volatile
    private var mSuspendPipelineCallback: IProcessCallback? = null

    fun getSuspendDecodingCallback(): IProcessCallback? {
        if (mSuspendDecodingCallback == null) {
            synchronized(mSuspendDecodingLock) {
                if (mSuspendDecodingCallback == null) {
                    mSuspendDecodingCallback = object : IProcessCallback.Stub() {
                        override fun name(): String {
                            return "mllm_suspend_decoding_callback"
                        }

                        override fun onCallback(pp: ParamPackage): Int {
                            // The id arrives as an int and is looked up by its decimal string, so
                            // suspendInfer("42") writes the key that a package carrying oap_id 42
                            // is checked against.
                            val oapId = pp.getParamInt("package::oap_id")
                            val suspend = if (mSuspendStatusManager.getStatus(oapId.toString())) 1 else 0
                            val msg = "mSuspendDecodingCallback onCallback, oapId: $oapId, suspendStatus: ${suspend != 0}"
                            // The message is built first but logged only when the log level is
                            // INFO or lower.
                            if (LogUtil.logLevel <= Log.INFO) {
                                Log.i("RensaLia", LogUtil.ensureNotEmpty(msg))
                            }
                            return suspend
                        }
                    }
                }
            }
        }

        return mSuspendDecodingCallback
    }

    fun getSuspendPipelineCallback(): IProcessCallback? {
        if (mSuspendPipelineCallback == null) {
            synchronized(mSuspendPipelineLock) {
                if (mSuspendPipelineCallback == null) {
                    mSuspendPipelineCallback = object : IProcessCallback.Stub() {
                        override fun name(): String {
                            return "mllm_suspend_pipeline_callback"
                        }

                        override fun onCallback(pp: ParamPackage): Int {
                            val oapId = pp.getParamInt("package::oap_id")
                            // Same lookup as the decoding callback; the two stubs differ only in
                            // name and lock.
                            val suspend = if (mSuspendStatusManager.getStatus(oapId.toString())) 1 else 0
                            val msg = "mSuspendPipelineCallback onCallback, oapId: $oapId, suspendStatus: ${suspend != 0}"
                            if (LogUtil.logLevel <= Log.INFO) {
                                Log.i("RensaLia", LogUtil.ensureNotEmpty(msg))
                            }
                            return suspend
                        }
                    }
                }
            }
        }

        return mSuspendPipelineCallback
    }

    /**
     * Passes false to the manager for oapId; a null id is handed through unchanged.
     */
    fun resetInfer(oapId: String?) {
        mSuspendStatusManager.updateStatus(oapId, false)
    }

    fun suspendInfer(oapId: String?) {
        mSuspendStatusManager.updateStatus(oapId, true)
    }
}
