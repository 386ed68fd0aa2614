/*
 * Declares per-resource state updates: recording a copied file with its size and optional hash,
 * updating the install state, and uninstalling one version.
 */
package com.oplus.orange.interfaceorangeres

import com.oplus.rensalia.orange.data.InstallState

internal interface IOrangeResStateManager {
    fun copied(id: String, path: String, size: Long, hash: String?)

    fun checkAndUpdateCurState(id: String, state: InstallState)

    fun uninstall(id: String, version: Int)
}
