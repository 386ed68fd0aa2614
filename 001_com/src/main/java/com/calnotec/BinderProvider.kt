/*
 * Keeps process-wide state for the account-service connection: the binder, a cached provider
 * lookup and package, pending callbacks, and one lazily made death recipient. When the binder
 * dies, the cached state is cleared. Each pending callback then gets a chain node and a
 * REMOTE_SERVICE_DEAD response, and the list is emptied. isProviderExist resolves the provider
 * once and caches the answer until a death or reset clears it.
 */
package com.calnotec

import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import com.platform.usercenter.account.ams.apis.AcInnerCallbackWrapper
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.IAmsBinder
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.account.ams.trace.AcChainManager
import com.platform.usercenter.common.util.AcLogUtil

object BinderProvider {
    var binder: IAmsBinder? = null
    var providerExists: Boolean? = null
    var providerPkg: String? = null
    val callbacks: ArrayList<AcInnerCallbackWrapper> = ArrayList()
    var deathRecipient: IBinder.DeathRecipient? = null

    /**
     * The recipient is made only once, so the context from the first call is the one used for
     * every later death.
     */
    fun getDeathRecipient(context: Context): IBinder.DeathRecipient {
        if (deathRecipient == null) {
            deathRecipient = IBinder.DeathRecipient { onBinderDied(context) }
        }
        return deathRecipient as IBinder.DeathRecipient
    }

    private fun onBinderDied(context: Context) {
        // The size is read before the callbacks are told, so the log shows how many are being
        // failed.
        val size = callbacks.size
        AcLogUtil.e("BinderProvider", "Binder is dead! callback size: $size")
        binder = null
        providerExists = null
        providerPkg = null

        // Tell every pending callback that the remote service died
        val now = System.currentTimeMillis()
        for (it in callbacks) {
            AcChainManager.addChainNode(it.traceId, context, LinkedHashMap(), now, System.currentTimeMillis(), "AcBinderProvider_binder_depth", null, null, null)
            it.callback.call(AcApiResponse(ResponseEnum.REMOTE_SERVICE_DEAD.code, ResponseEnum.REMOTE_SERVICE_DEAD.remark))
        }
        // Clearing only after the loop means each callback present at death gets exactly one
        // dead-service response here.
        callbacks.clear()
    }

    fun isProviderExist(context: Context): Boolean {
        var exist = providerExists
        if (exist == null) {
            val now = System.currentTimeMillis()
            // A null result (no provider found) gives false. That false is cached like true, so
            // the lookup is not repeated until a death or reset.
            val resolvers = context.packageManager.resolveContentProvider("com.platform.usercenter.account.ams.provider", PackageManager.ComponentInfoFlags.of(0))
            providerPkg = resolvers?.packageName
            exist = resolvers != null
            val cost = System.currentTimeMillis() - now
            AcLogUtil.i("BinderProvider", "isProviderExist $exist, cost: $cost, pkg: $providerPkg")
            providerExists = exist
        }
        return exist
    }

    fun unregisterCallback(callback: AcInnerCallbackWrapper) {
        AcLogUtil.i("BinderProvider", "unregister callback : $callback")
        callbacks.remove(callback)
    }

    /**
     * Unlike a binder death, this keeps the callbacks and death recipient and notifies no one.
     */
    fun reset() {
        binder = null
        providerExists = null
        providerPkg = null
    }
}
