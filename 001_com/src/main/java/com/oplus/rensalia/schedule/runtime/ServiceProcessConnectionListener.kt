/*
 * Receives bind callbacks for one ServiceProcessConnection and writes the result back into it.
 * onServiceConnected either rejects the binder or stores it as an IServiceProcess proxy and links
 * the death recipient. Whatever happens, it counts the owner's latch down in finally, so
 * tryConnectService stops waiting. onServiceDisconnected resets the owner under its lock and then
 * reports an error to the runtime manager.
 */
package com.oplus.rensalia.schedule.runtime

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.schedule.service.IServiceProcess

class ServiceProcessConnectionListener(private val owner: ServiceProcessConnection) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val cost = System.currentTimeMillis() - owner.connectStartTime
        LogUtil.info("ServiceProcessConnection","onServiceConnected, $name, cost=$cost")
        // 确保无论连接成功或失败，countDownLatch都能被减到0；
        try {
            // Nothing is stored, so the waiting thread finds serviceProcess null and fails with
            // 296.
            if (binder == null) {
                LogUtil.warn("ServiceProcessConnection", "onServiceConnected error, binder is null")
                owner.callback.notifyUpdate(owner.serviceProcessCls.name, "binder is null")
                return
            }

            // The waiting thread has already given up, so the binding is released instead of being
            // kept with no owner.
            if (owner.connectTimeout) {
                val unbindResult = runCatching {
                    owner.context.unbindService(owner.serviceConnection)
                    LogUtil.error("ServiceProcessConnection", "handleConnectService: isConnectTimeout, unbindService")
                }
                unbindResult.exceptionOrNull()?.let {
                    LogUtil.error("ServiceProcessConnection", "handleConnectService: unbindService fail, $it")
                }
                return
            }

            owner.serviceProcess = IServiceProcess.Stub.asInterface(binder)
            val linkResult = runCatching {
                // Listen for the binder's death.i.e. if process crash,
                // 进程崩溃时将执行回调，回调内需要进行断连动作和资源清理；
                owner.serviceProcess?.asBinder()?.linkToDeath(owner.deathRecipient, 0)
            }
            linkResult.exceptionOrNull()?.let {
                LogUtil.error("ServiceProcessConnection", "handleConnectService, linkToDeath RemoteException, $it")
            }
            // Sent even when linkToDeath failed, since that failure is only logged.
            owner.callback.notifyStart(owner.serviceProcessCls.name)
        } finally {
            owner.connectLatch?.countDown()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        val cost = System.currentTimeMillis() - owner.connectStartTime
        LogUtil.info("ServiceProcessConnection", "onServiceDisconnected, $name, cost=$cost")
        // Shares the owner's lock with the death recipient so the two resets do not interleave.
        synchronized(owner.lock) {
            ServiceProcessConnection.handleDisconnectService(owner)
        }
        // Called outside the lock, after the state is already DISCONNECTED.
        owner.callback.notifyError(owner.serviceProcessCls.name)
    }
}
