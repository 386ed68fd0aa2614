/*
 * Declares how a hook listener is set and cancelled for a plugin object passed as Any.
 */
package com.oplus.orange.interfaceorangeinstall

internal interface IOrangeHookManager {
    fun setHookListener(plugin: Any)
    fun cancelHookListener(plugin: Any)
}
