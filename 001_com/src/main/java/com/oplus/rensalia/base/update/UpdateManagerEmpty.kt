/*
 * Implements UpdateManager without doing any update work. Every query returns false, and checkAll,
 * updateRoute and init only log, with init also storing the context.
 */
package com.oplus.rensalia.base.update

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil

class UpdateManagerEmpty:UpdateManager{
    /**
     * Reading context before init has run throws UninitializedPropertyAccessException.
     */
    override lateinit var context: Context

    override fun init(context: Context) {
        LogUtil.d(TAG, "init")
        this.context = context
    }

    override fun checkUpdate(unitId: String):Boolean {
        return false
    }

    override fun autoDownloadEnabled():Boolean {
        return false
    }

    override fun checkAll(eventType: TriggerType) {
        LogUtil.d(TAG, "checkAll $eventType")
    }

    override fun isUnitUpdating(unitId: String):Boolean {
        return false
    }

    override fun updateRoute() {
        LogUtil.d(TAG, "updateRoute")
    }

    companion object {
        private const val TAG = "UpdateManagerEmpty"
    }
}
