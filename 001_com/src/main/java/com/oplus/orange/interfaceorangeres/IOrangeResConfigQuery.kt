/*
 * Declares read access to resource configurations: the whole ResConfig list, the current
 * InstallState of an id, and its current InstallConfiguration. The try variant pairs that nullable
 * result with a Boolean.
 */
package com.oplus.orange.interfaceorangeres

import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.InstallState
import com.oplus.rensalia.orange.data.ResConfig

internal interface IOrangeResConfigQuery {
    fun getConfigList(): ArrayList<ResConfig>

    fun checkCurInstallState(id: String): InstallState

    fun getCurInstallConfiguration(id: String): InstallConfiguration?

    fun tryGetCurInstallConfiguration(id: String): Pair<InstallConfiguration?, Boolean>
}
