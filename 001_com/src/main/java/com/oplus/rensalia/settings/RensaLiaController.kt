/*
 * Binds a switch to a system setting: its checked state, its key and every change are read or
 * written through SystemSettingsCompat using the held context.
 */
package com.oplus.rensalia.settings

import android.content.Context

import com.oplus.rensalia.base.compat.SystemSettingsCompat
import com.oplus.rensalia.base.utils.LogUtil

import e5.g_2

class RensaLiaController(val context: Context) : g_2() {

    override fun getMetaData(): g_2.a_2 = g_2.a_2()

    override fun getErrorMessage(isChecked: Boolean): String = ""

    override fun isChecked(): Boolean {
        return SystemSettingsCompat.getSwitchOpen(context)
    }

    override fun getSwitchKey(): String {
        return SystemSettingsCompat.getSwitchKey()
    }

    /**
     * Logs and stores the new state, then returns true whatever the write does.
     */
    override fun onCheckedChanged(isChecked: Boolean): Boolean {
        LogUtil.d(TAG, "onCheckedChanged $isChecked")
        SystemSettingsCompat.setSwitch(context, isChecked)
        return true
    }
    private companion object {
        private const val TAG = "RensaLiaController"
    }
}
