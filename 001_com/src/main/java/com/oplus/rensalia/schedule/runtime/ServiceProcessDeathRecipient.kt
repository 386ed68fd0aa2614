/*
 * Resets the owning connection under its lock when the remote process dies, then reports a warning
 * outside the lock.
 */
package com.oplus.rensalia.schedule.runtime

import android.os.IBinder

class ServiceProcessDeathRecipient(private val owner: ServiceProcessConnection) : IBinder.DeathRecipient {
    override fun binderDied() {
        synchronized(owner.lock) {
            owner.handleBinderDied()
        }
        owner.callback.notifyWarning(owner.serviceProcessCls.name)
    }
}
