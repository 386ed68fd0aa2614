/*
 * Binds one service class from a background thread and blocks for up to 6000 ms until
 * ServiceProcessConnectionListener hands back the binder. The connect state, error code and
 * timeout flag record the result. tryConnectService sets up a one-shot latch and calls
 * bindService. The listener stores the IServiceProcess proxy, links the death recipient and counts
 * the latch down. The waiting thread then checks serviceProcess to choose CONNECTED or
 * DISCONNECTED. Disconnects and binder death both take the shared lock, unlink the death
 * recipient, clear the proxy and return to DISCONNECTED, and the AIRuntimeManager callback is told
 * about each of these events.
 */
package com.oplus.rensalia.schedule.runtime

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.schedule.service.IServiceProcess
import org.koin.core.component.KoinComponent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ServiceProcessConnection(
    val context: Context,
    val serviceProcessCls: Class<*>,
    val callback: AIRuntimeManager
) : KoinComponent {
    /**
     * tryConnectService starts a bind only from DISCONNECTED; CONNECTING lasts from just before
     * bindService until the wait ends, when it becomes CONNECTED or DISCONNECTED.
     */
    enum class ConnectState(val value: Int) {
        // 连接中；
        CONNECTING(1),

        // 已连接；
        CONNECTED(2),

        // 断连；
        DISCONNECTED(3);
    }

    /**
     * Monitor taken by the listener's disconnect path and the death recipient while they reset the
     * proxy and state.
     */
    val lock = Any()

    /**
     * Written by the listener on connect; a non-null value after the wait is what counts as
     * success, and a non-null value also makes tryConnectService return early.
     */
    @Volatile
    var serviceProcess: IServiceProcess? = null

    // 用于等待 onServiceConnected 回调；
    @Volatile
    var connectLatch: CountDownLatch? = null

    /**
     * Set when the wait ends with no binder, so a late onServiceConnected unbinds instead of
     * storing the proxy.
     */
    @Volatile
    var connectTimeout: Boolean = false

    /**
     * 0 while connecting or after success, 297 when bindService returns false, 296 when no binder
     * arrived during the wait.
     */
    @Volatile
    var errorCode: Int = 0

    /**
     * The listener subtracts this to log how long each callback came after the bind started.
     */
    var connectStartTime: Long = 0L

    @Volatile
    var connectState = ConnectState.DISCONNECTED

    val deathRecipient = ServiceProcessDeathRecipient(this)

    init {
        LogUtil.info("ServiceProcessConnection", "init: ${serviceProcessCls.name} ${hashCode()}")
    }

    val serviceConnection = ServiceProcessConnectionListener(this)

    companion object {
        // Exceptions are logged, not rethrown, so a failing unlink still leaves the caller
        // running; unlinking must come before the proxy is nulled or the binder is no longer
        // reachable.
        fun handleDisconnectService(connection: ServiceProcessConnection) {
            val result = runCatching {
                connection.serviceProcess?.asBinder()?.unlinkToDeath(connection.deathRecipient, 0)
                connection.serviceProcess = null
                connection.connectState = ConnectState.DISCONNECTED
            }
            result.exceptionOrNull()?.let {
                LogUtil.error("ServiceProcessConnection", "handleDisconnectService exception: $it")
            }
        }
    }

    init {
        LogUtil.info("ServiceProcessConnection", "init: ${serviceProcessCls.name} ${hashCode()}")
    }

    fun handleBinderDied() {
        val result = runCatching {
            LogUtil.info("ServiceProcessConnection", "handleBinderDied: ${serviceProcessCls.name}")
            serviceProcess?.asBinder()?.unlinkToDeath(deathRecipient, 0)
            serviceProcess = null
            connectState = ConnectState.DISCONNECTED
        }
        result.exceptionOrNull()?.let {
            LogUtil.error("ServiceProcessConnection", "handleBinderDied exception: $it")
        }
    }

    /**
     * Blocking call: bindService callbacks arrive on the main thread, so the caller must be on
     * another thread or the wait could never be released before the timeout.
     */
    fun tryConnectService() {
        if (connectState == ConnectState.DISCONNECTED) {
            LogUtil.info("ServiceProcessConnection", "init: ${serviceProcessCls.name} isDisconnected, tryConnectService")
            if (serviceProcess != null) {
                LogUtil.info("ServiceProcessConnection", "tryConnectService return, binder is not null.")
                return
            }

            if (Looper.getMainLooper() == Looper.myLooper()) {
                LogUtil.error("ServiceProcessConnection", "tryConnectService return, illegal to bind service on main thread.")
                return
            }

            connectStartTime = System.currentTimeMillis()
            // A new latch each attempt, since a counted-down latch cannot be reused.
            connectLatch = CountDownLatch(1)
            connectState = ConnectState.CONNECTING
            // Clears a timeout left from the last attempt, which would otherwise make this
            // attempt's onServiceConnected unbind.
            connectTimeout = false
            errorCode = 0

            val intent = Intent(context, serviceProcessCls)
            val bindSuccess = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            if (!bindSuccess) {
                // Releases anything holding this latch, because no onServiceConnected will come.
                connectLatch?.countDown()
                connectState = ConnectState.DISCONNECTED
                errorCode = 297
                callback.notifyUpdate(serviceProcessCls.name, "bindService result false")
                LogUtil.warn("ServiceProcessConnection", "tryConnectService: bindService result false")
                return
            }

            val result = runCatching {
                // A false result means the timeout passed; an interrupt is caught below. In both
                // cases the outcome is taken from serviceProcess, not from the latch.
                val latchResult = connectLatch?.await(6000, TimeUnit.MILLISECONDS)
                LogUtil.info("ServiceProcessConnection", "countDownLatch reached zero $latchResult")
            }
            result.exceptionOrNull()?.let {
                LogUtil.error("ServiceProcessConnection", "tryConnectService: connect wait exception: $it")
            }
            // For example, if the binder arrives at 7000 ms, serviceProcess is still null here, so
            // the attempt fails with 296 and the late callback unbinds.
            if (serviceProcess != null) {
                connectState = ConnectState.CONNECTED
                errorCode = 0
                LogUtil.info("ServiceProcessConnection", "tryConnectService: connect service success")
            } else {
                connectState = ConnectState.DISCONNECTED
                connectTimeout = true
                errorCode = 296
                callback.notifyUpdate(serviceProcessCls.name, "connect service failed")
                LogUtil.warn("ServiceProcessConnection", "tryConnectService: connect service failed")
            }
        } else if (connectState == ConnectState.CONNECTING) {
            LogUtil.info("ServiceProcessConnection", "init: ${serviceProcessCls.name} connecting")
        } else if (connectState == ConnectState.CONNECTED) {
            LogUtil.info("ServiceProcessConnection", "init: ${serviceProcessCls.name} already connect")
        }
    }

}
