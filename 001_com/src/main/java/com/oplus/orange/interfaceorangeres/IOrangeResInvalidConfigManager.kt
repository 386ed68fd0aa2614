/*
 * Declares adding and removing invalid config ids, and a per-id check that file state is valid.
 */
package com.oplus.orange.interfaceorangeres

internal interface IOrangeResInvalidConfigManager {
    fun checkFileStateValid(id: String): Boolean

    fun addInvalidConfig(configId: String)

    fun removeInvalidConfig(configId: String)
}
